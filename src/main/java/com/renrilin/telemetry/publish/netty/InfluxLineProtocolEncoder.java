/*
 * Turns each TelemetryEvent written to the channel into one UDP datagram holding a single line of
 * InfluxDB line protocol, addressed to a fixed destination. One TelemetryEventConsumerForInflux is
 * kept per encoder and reused for every event. encode first resets the consumer's count and
 * duration, lets the serializer feed the event into it, then takes the finished text and writes it
 * as UTF-8 into a buffer from the channel's allocator.
 */
package com.renrilin.telemetry.publish.netty;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.InfluxTelemetrySerializer;
import com.renrilin.telemetry.TelemetryEvent;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.net.InetSocketAddress;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Encodes TelemetryEvent's in InfluxDB line protocol format.
 */
public class InfluxLineProtocolEncoder extends MessageToMessageEncoder<TelemetryEvent> {
    private static final Logger logger = LogManager.getLogger(InfluxLineProtocolEncoder.class);

    private final InetSocketAddress destination;
    private final InfluxTelemetrySerializer telemetryEventSerializer;
    private final TelemetryEventConsumerForInflux telemetryEventConsumer;

    public InfluxLineProtocolEncoder(InetSocketAddress destination, ITimeService timeService, InfluxTelemetrySerializer telemetryEventSerializer) {
        this.destination = destination;
        this.telemetryEventSerializer = telemetryEventSerializer;
        this.telemetryEventConsumer = new TelemetryEventConsumerForInflux(timeService);
    }

    /**
     * Package-private so a test can supply its own consumer instead of one built from a time
     * service.
     */
    InfluxLineProtocolEncoder(InetSocketAddress destination, InfluxTelemetrySerializer telemetryEventSerializer, TelemetryEventConsumerForInflux eventConsumerForInflux) {
        this.destination = destination;
        this.telemetryEventSerializer = telemetryEventSerializer;
        this.telemetryEventConsumer = eventConsumerForInflux;
    }

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, TelemetryEvent event, List<Object> list) throws Exception {
        // One event is sent per datagram, so the count is 1, and a zero duration makes the
        // consumer leave out the durationMs field.
        int countOfEvents = 1;
        long durationOfTimeEventsCapturedOverMs = 0;
        telemetryEventConsumer.recycle(countOfEvents, durationOfTimeEventsCapturedOverMs);

        telemetryEventSerializer.serialize(event, telemetryEventConsumer);

        String influxFormatted = telemetryEventConsumer.serialize();

        logger.trace("TELEMETRY:: {}", influxFormatted);

        ByteBuf byteBuf = ByteBufUtil.writeUtf8(channelHandlerContext.alloc(), influxFormatted);
        list.add(new DatagramPacket(byteBuf, this.destination));
    }
}
