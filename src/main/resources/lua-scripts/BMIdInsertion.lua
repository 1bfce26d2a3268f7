-- KEYS[1] lease key, ARGV[1] BM id field, ARGV[2] BM id.
-- Adds the id once to the ':'-joined list of an existing hash. Returns 1 when added, else 0.
if redis.call('EXISTS', KEYS[1]) == 0 then
    return 0
end
local ids = redis.call('HGET', KEYS[1], ARGV[1])
if not ids or ids == '' then
    redis.call('HSET', KEYS[1], ARGV[1], ARGV[2])
    return 1
end
for id in string.gmatch(ids, '[^:]+') do
    if id == ARGV[2] then
        return 0
    end
end
redis.call('HSET', KEYS[1], ARGV[1], ids .. ':' .. ARGV[2])
return 1
