/*
 * Publishes telemetry over UDP through a Netty datagram channel that start builds and stopGraceful
 * tears down, both under one lock so concurrent calls cannot create or shut down the event loop
 * group twice. start binds a channel on one daemon thread whose pipeline holds the line-protocol
 * encoder for TelemetryEvent objects, a StringEncoder for pre-formatted strings, and the
 * wait-for-write handler. Writers run without the lock: they read the volatile started flag and
 * channel, ask the wait handler whether the channel can take a write within the configured
 * timeout, and otherwise drop the message. The future of the most recent write is kept so a
 * graceful stop can wait for it before shutting down the group.
 */
package com.renrilin.telemetry.publish.netty;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.InfluxTelemetrySerializer;
import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.publish.ITelemetryEventWriter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.AbstractChannel;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends telemetry events to a telemetry server, such as influx, via Netty over UDP.
 * <p>
 * LIFECYCLE: A lock guards start and stop so the event loop group is only started or stopped once per cycle.
 * <p>
 * WRITES: Each write waits for the channel to become available for at most the configured write timeout; if it does
 * not, the message is dropped.
 */
public class NettyTelemetryEventWriter implements ITelemetryEventWriter {
    private static final Logger logger = LogManager.getLogger(NettyTelemetryEventWriter.class);

    /**
     * Held only by start and stopGraceful; writes never take it.
     */
    private final ReentrantLock startStopLock = new ReentrantLock();
    private final InfluxTelemetrySerializer telemetryEventSerializer;
    private final ITimeService timeService;
    private final Config config;

    /**
     * Created by start and set back to null by stopGraceful or a failed start.
     */
    private EventLoopGroup group;
    /**
     * Volatile because writers read these fields without the lock while start and stop change them
     * on another thread.
     */
    private volatile Channel channel;
    private volatile boolean isStarted;
    private volatile ChannelFuture lastWriteFuture;

    /**
     * Replaced on each start before the pipeline is built, so the handler in the pipeline and the
     * one writers consult are the same instance.
     */
    private NettyWaitForChannelWrite nettyWaitForChannelWrite;

    public NettyTelemetryEventWriter(InfluxTelemetrySerializer telemetryEventSerializer, ITimeService timeService,
                                     Config config) {
        this.telemetryEventSerializer = telemetryEventSerializer;
        this.timeService = timeService;
        this.config = config;
    }

    /**
     * Lets tests inject a channel, wait handler and started flag without binding a socket; no
     * event loop group is created.
     */
    @VisibleForTesting
    NettyTelemetryEventWriter(InfluxTelemetrySerializer telemetryEventSerializer, ITimeService timeService, Config config, NettyWaitForChannelWrite nettyWaitForChannelWrite, Channel channel, boolean isStarted) {
        this.telemetryEventSerializer = telemetryEventSerializer;
        this.timeService = timeService;
        this.config = config;
        this.nettyWaitForChannelWrite = nettyWaitForChannelWrite;
        this.channel = channel;
        this.isStarted = isStarted;
    }

    @Override
    public InfluxTelemetrySerializer getTelemetryEventSerializer() {
        return telemetryEventSerializer;
    }

    @Override
    public void start() {
        startStopLock.lock();
        try {
            if (!isStarted) {
                nettyWaitForChannelWrite = new NettyWaitForChannelWrite();

                // One event-loop thread is enough for a single channel, and the daemon flag keeps
                // that thread from holding the JVM open.
                group = new NioEventLoopGroup(1, new DefaultThreadFactory("influxpub", true));

                // Both encoders share this address, so every datagram goes to the configured host
                // and port.
                final InetSocketAddress destination = new InetSocketAddress(config.getHost(), config.getPort());

                InfluxLineProtocolEncoder influxLineProtocolEncoder = new InfluxLineProtocolEncoder(destination,
                                                                                                    timeService,
                                                                                                    telemetryEventSerializer);
                StringEncoder stringEncoder = new StringEncoder(destination);

                ChannelInit channelInit = new ChannelInit(influxLineProtocolEncoder,
                                                          stringEncoder,
                                                          nettyWaitForChannelWrite);

                Bootstrap bootstrap = new Bootstrap();
                bootstrap.group(group).channel(NioDatagramChannel.class).handler(channelInit);

                // bootstrap binds to port 0 - meaning - give me any open port
                channel = bootstrap.bind(0).sync().channel();
                // Set after the channel field is assigned, so a writer that sees the flag true
                // also sees the bound channel.
                isStarted = true;
            }
        } catch (Exception e) {
            if (group != null) { // release what the failed start made, as stop would
                group.shutdownGracefully();
                group = null;
            }
            // isStarted stays false, so a later start call builds everything again from scratch.
            throw new RuntimeException("Failure during start of NettyTelemetryEventWriter: " + e.toString(), e);
        } finally {
            startStopLock.unlock();
        }
    }

    @Override
    public void stop() {
        // Zero waits mean neither the last write nor the group shutdown is waited for, and the
        // returned flag is discarded.
        stopGraceful(0, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean stopGraceful(long timeToWaitForFlush, long timeToWaitForShutdown, TimeUnit timeUnit) {
        // Starts true and becomes false if the last write did not complete within the flush wait
        // or the group did not shut down cleanly in time; calling this when not started returns
        // true.
        boolean result = true;

        startStopLock.lock();
        try {
            if (isStarted) {
                // Cleared first so writers on other threads start dropping messages before the
                // group goes away.
                isStarted = false;

                if (lastWriteFuture != null) {
                    try {
                        // Only the most recent write is awaited, and its outcome becomes the flag,
                        // so a timeout here already makes the method report false.
                        result = lastWriteFuture.await(timeToWaitForFlush, timeUnit);
                    } catch (InterruptedException e) {
                        result = false;
                        Thread.currentThread().interrupt();
                        logger.trace("TELEMETRY:: Shutdown interrupted");
                    }
                }

                // wait for it to shutdown before we call start
                Future<?> future = group.shutdownGracefully();
                try {
                    // On timeout the group keeps shutting down in the background while this method
                    // reports false.
                    future.get(timeToWaitForShutdown, timeUnit);
                    logger.info("TELEMETRY:: NettyTelemetryEventWriter Shutdown");
                } catch (InterruptedException e) {
                    result = false;
                    Thread.currentThread().interrupt();
                    logger.trace("TELEMETRY:: Shutdown interrupted");
                } catch (ExecutionException e) {
                    result = false;
                    logger.warn("TELEMETRY:: Error during shutdown", e);
                } catch (TimeoutException e) {
                    result = false;
                    logger.trace("TELEMETRY:: Shutdown timed out");
                }
                group = null; // mark it dead -- release instance if anybody is holding on to it
                channel = null;
            }
        } finally {
            startStopLock.unlock();
        }
        return result;
    }

    @Override
    public void writeTelemetryEvent(TelemetryEvent telemetryEvent) {
        writeEvent(telemetryEvent);
    }

    private void writeEvent(Object event) {
        Channel channel = this.channel; // a stop on another thread may let go of it meanwhile
        if (isStarted && channel != null) {
            // Asks the shared wait handler whether the channel can take a write within
            // writeTimeoutInMs; a false answer drops the event.
            if (nettyWaitForChannelWrite.wait(channel,
                                              config.writeTimeoutInMs)) {
                // Stored so stopGraceful can wait for the latest write; concurrent writers may
                // overwrite it, leaving whichever write came last.
                lastWriteFuture = channel.writeAndFlush(event);
                // Failures are only logged at trace level; the caller is never told a datagram was
                // lost.
                lastWriteFuture.addListener(WriteListener.DEFAULT);
            } else {
                logger.trace("TELEMETRY:: Dropping message due to write timeout.");
            }
        } else {
            logger.trace("TELEMETRY:: Dropping message due to NettyTelemetryEventWriter is not running.");
        }
    }

    @Override
    public void writePreFormattedTelemetryEvent(String telemetryEvent) {
        writeEvent(telemetryEvent);
    }

    /**
     * Builds the pipeline for the channel the bootstrap binds, reusing the handler instances made
     * once per start.
     */
    private static class ChannelInit extends ChannelInitializer<AbstractChannel> {
        private final InfluxLineProtocolEncoder influxLineProtocolEncoder;
        private final NettyWaitForChannelWrite nettyWaitForChannelWrite;
        private final StringEncoder stringEncoder;

        ChannelInit(InfluxLineProtocolEncoder influxLineProtocolEncoder, StringEncoder stringEncoder, NettyWaitForChannelWrite nettyWaitForChannelWrite) {
            this.influxLineProtocolEncoder = influxLineProtocolEncoder;
            this.stringEncoder = stringEncoder;
            this.nettyWaitForChannelWrite = nettyWaitForChannelWrite;
        }

        @Override
        protected void initChannel(AbstractChannel ch) throws Exception {
            ChannelPipeline pipe = ch.pipeline();

            // Outbound writes travel from the tail toward the head, and each encoder takes only
            // messages of its own type, passing others along.
            pipe.addLast(influxLineProtocolEncoder); // handle TelemetryEvent's
            pipe.addLast(stringEncoder); // handle Strings
            pipe.addLast(nettyWaitForChannelWrite); // perform wait-for-write handling
        }
    }

    /**
     * Stateless, so one shared instance serves every write.
     */
    static class WriteListener implements GenericFutureListener<Future<Void>> {
        static final WriteListener DEFAULT = new WriteListener();

        @Override
        public void operationComplete(Future<Void> future) {
            if (!future.isSuccess()) {
                logger.trace("TELEMETRY:: Telemetry write failed", future.cause());
            }
        }
    }

    public static class Config {
        /**
         * Writes to localhost port 8091 and waits at most 50 ms for the channel on each write.
         */
        public static final Config DEFAULT = new Config("localhost", 8091, 50, TimeUnit.MILLISECONDS);
        private final HostAndPort hostAndPort;
        private final long writeTimeoutInMs;

        /**
         * HostAndPort.fromParts rejects a port outside 0 to 65535; the timeout is kept in
         * milliseconds, so 2 seconds becomes 2000.
         */
        public Config(String host, int port, long writeTimeout, TimeUnit timeUnit) {
            hostAndPort = HostAndPort.fromParts(host, port);
            writeTimeoutInMs = timeUnit.toMillis(writeTimeout);
        }

        public Config(HostAndPort hostAndPort, long writeTimeout, TimeUnit timeUnit) {
            // A HostAndPort parsed from text may lack a port, so one is required here.
            Preconditions.checkArgument(hostAndPort.hasPort(), "Must have port for telemetry publisher config");
            this.hostAndPort = hostAndPort;
            writeTimeoutInMs = timeUnit.toMillis(writeTimeout);
        }

        public String getHost() {
            return hostAndPort.getHost();
        }

        public int getPort() {
            return hostAndPort.getPort();
        }

        public Config withHostAndPort(HostAndPort hostAndPort) {
            // Passes MILLISECONDS so the stored timeout converts to itself unchanged.
            return new Config(hostAndPort, writeTimeoutInMs, TimeUnit.MILLISECONDS);
        }

        public long getWriteTimeoutInMs() {
            return writeTimeoutInMs;
        }
    }
}
