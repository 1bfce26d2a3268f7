package com.solnetro.balancemanager.lease;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single worker thread that applies queued Redis calls. Failed calls go back to the tail while
 * running and are retried with no limit.
 */
public class RedisCaller extends Thread {

    private static int createdCount = 0;
    private final Logger logger = LoggerFactory.getLogger(getName());
    // Volatile, as shutDown writes them from another thread. running starts true, so a shutDown
    // that comes before run is not undone by it.
    private volatile boolean running = true;
    private final LinkedBlockingQueue<RedisCallDTO> pendingCalls = new LinkedBlockingQueue<>();
    private volatile boolean shuttingDown = false;

    public RedisCaller() {
        // Names threads by creation order, e.g. RedisCaller[0], RedisCaller[1].
        super("RedisCaller[" + (createdCount++) + "]");
    }

    @Override
    public void run() {
        logger.info("{} started successfully.", getName());
        RedisCallDTO redisCallDTO = null;
        LeaseDTO leaseDTO;
        while (running) {
            try {
                redisCallDTO = pendingCalls.take();

                if (redisCallDTO.getType() == RedisCallType.UPDATE_BALANCE) {

                    // A zero increase changes nothing, so it is discarded without calling Redis.
                    if (redisCallDTO.getAmount() == 0) {
                        continue;
                    }

                    leaseDTO = redisCallDTO.getLeaseDTO();
                    try {
                        if (leaseDTO.isMitigationRunning()) {
                            // Putting the call back at the tail lets other queued calls proceed,
                            // and the 100 ms sleep avoids a busy loop when only this call waits.
                            // During shutdown the call is dropped so the queue can empty.
                            if (!shuttingDown) {
                                /*
                                 * When mitigation undergoes, we will skip the amount increase and send the amount to
                                 * queue
                                 * this amount will be processed after the mitigation is finished
                                 */
                                pendingCalls.offer(redisCallDTO);
                                Thread.sleep(100);
                            }
                            continue;
                        }

                        long start = System.currentTimeMillis();
                        logger.info("Increasing amount: {} to redis", redisCallDTO.getAmount());
                        double remainingBalance = leaseDTO.increaseRedis(redisCallDTO.getAmount());
                        long end = System.currentTimeMillis();

                        logger.info("AccountID: {}, increased: {} remaining in redis: {} time required: {} ms", leaseDTO.getAccountId(), redisCallDTO.getAmount(), remainingBalance, (end - start));
                    } catch (Exception exception) {
                        // Once running is false the failed call is not queued again, so its amount
                        // is dropped.
                        if (running) {
                            logger.error("Exception while increasing amount: {} in redis", redisCallDTO.getAmount(), exception);
                            pendingCalls.offer(redisCallDTO);
                        }
                    }
                } else if (redisCallDTO.getType() == RedisCallType.INSERT_BM_ID) {
                    try {
                        leaseDTO = redisCallDTO.getLeaseDTO();
                        leaseDTO.insertBMidIntoRedis();
                    } catch (Exception exception) {
                        if (running) {
                            logger.error("Exception while inserting bmId in redis. Exception: {}", exception);
                            pendingCalls.offer(redisCallDTO);
                        }
                    }
                }
            } catch (Exception e) {
                if (running) {
                    logger.error("Exception while executing: {}", redisCallDTO, e);
                }
            }
        }
    }

    public void savePendingCall(RedisCallDTO redisCallDTO) {
        pendingCalls.offer(redisCallDTO);
    }

    /**
     * Blocks the caller until the worker empties the queue, checking once per second. Only then
     * does it stop the loop, and it waits for the call the worker may still be applying.
     */
    public void shutDown() {
        shuttingDown = true;
        while (!pendingCalls.isEmpty()) {
            logger.error("Pending redis call count: {}", pendingCalls.size());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
        running = false;
        // A zero increase wakes the worker from take() without cutting short a call it is still
        // applying; the worker drops it and run() exits.
        pendingCalls.offer(new RedisCallDTO(null, 0));
        try {
            join();
        } catch (InterruptedException ignored) {
        }
        logger.warn("Sutting down: {} successful.", getName());
    }
}
