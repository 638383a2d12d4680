/*
 * Writes strings that are already formatted as line protocol, without checking or changing them,
 * as UTF-8 into one datagram each, all sent to the destination given at construction. It keeps no
 * state besides that address, so one instance can serve any channel.
 */
package com.renrilin.telemetry.publish.netty;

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
 * Encodes strings to ByteBuf after assuming Telemetry packing responsibilities (i.e. assumes Strings are
 * properly formatted)
 *
 * MT-safe.
 */
public class StringEncoder extends MessageToMessageEncoder<String> {
    private static final Logger logger = LogManager.getLogger(StringEncoder.class);
    private final InetSocketAddress destination;

    /**
     * Package-private; the writer creates one per start with the configured address.
     */
    StringEncoder(InetSocketAddress destination) {
        this.destination = destination;
    }


    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, String message, List<Object> list) {
        logger.trace("TELEMETRY:: {}", message);

        ByteBuf byteBuf = ByteBufUtil.writeUtf8(channelHandlerContext.alloc(), message);
        list.add(new DatagramPacket(byteBuf, this.destination));
    }
}
