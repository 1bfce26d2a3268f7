-- KEYS[1] lease key, ARGV[1] BM id field, ARGV[2] BM id.
-- Takes the id out of the ':'-joined list. Returns 1 when removed, else 0.
local ids = redis.call('HGET', KEYS[1], ARGV[1])
if not ids then
    return 0
end
local kept = {}
local removed = 0
for id in string.gmatch(ids, '[^:]+') do
    if id == ARGV[2] then
        removed = 1
    else
        table.insert(kept, id)
    end
end
if removed == 1 then
    redis.call('HSET', KEYS[1], ARGV[1], table.concat(kept, ':'))
end
return removed
