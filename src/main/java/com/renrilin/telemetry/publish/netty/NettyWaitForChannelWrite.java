package com.renrilin.telemetry.publish.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lets a writer wait until the channel is writable again: the last handler of the pipeline, it wakes the waiting
 * writers when the channel's writability changes.
 */
class NettyWaitForChannelWrite extends ChannelInboundHandlerAdapter {
    private static final Logger logger = LogManager.getLogger(NettyWaitForChannelWrite.class);

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition writable = lock.newCondition();

    /**
     * @return true if the channel is writable, or becomes writable before the timeout
     */
    boolean wait(Channel channel, long timeoutMs) {
        if (channel.isWritable()) {
            return true;
        }
        long remainingNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        lock.lock();
        try {
            while (!channel.isWritable()) {
                if (remainingNanos <= 0) {
                    return false;
                }
                remainingNanos = writable.awaitNanos(remainingNanos);
            }
            return true;
        } catch (InterruptedException e) {
            logger.trace("TELEMETRY:: Wait for channel write interrupted");
            Thread.currentThread().interrupt();
            return false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        lock.lock();
        try {
            writable.signalAll();
        } finally {
            lock.unlock();
        }
        super.channelWritabilityChanged(ctx);
    }
}
