-- KEYS[1] lease key, ARGV[1] balance field, ARGV[2] amount.
-- Adds the amount to the field of an existing hash and returns the new value; where the hash or
-- the field is missing nothing is changed and nil is returned.
if redis.call('HEXISTS', KEYS[1], ARGV[1]) == 0 then
    return nil
end
return redis.call('HINCRBYFLOAT', KEYS[1], ARGV[1], ARGV[2])
