/*
 * Supplies MINA with a codec pair for a session: an encoder built with the charset passed to the
 * constructor, and a decoder that takes no charset.
 */
package com.mivovik.handmachine.protocol;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

import java.nio.charset.Charset;

public class MessageProtocalCodecFactory implements ProtocolCodecFactory {
    private final Charset charset;

    public MessageProtocalCodecFactory(Charset charset) {
        this.charset = charset;
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return new MessageEncoder(charset);
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        // Each call builds a new decoder object rather than handing out a shared one.
        return new MessageDecoderCumulative();
    }
}
