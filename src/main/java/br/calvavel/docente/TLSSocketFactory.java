/*
 * Delegates every socket call to the platform's default TLS socket factory and, on each socket it
 * returns, sets TLS 1.2 as the only enabled protocol. The cipher-suite queries pass straight
 * through, so only the protocol list differs from what the default factory's sockets would use.
 */
package br.calvavel.docente;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Fábrica de sockets sobre o contexto TLS padrão da plataforma que habilita o TLS 1.2 em cada
 * socket criado.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory fabrica;

    public TLSSocketFactory(Context context) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null managers and a null random source select the default key managers, trust store and
        // SecureRandom.
        sslContext.init(null, null, null);
        fabrica = sslContext.getSocketFactory();
    }

    private Socket habilitarTLS(Socket socket) {
        if (socket instanceof SSLSocket)
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return fabrica.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return fabrica.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // new socket also closes s.
        return habilitarTLS(fabrica.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return habilitarTLS(fabrica.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return habilitarTLS(fabrica.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return habilitarTLS(fabrica.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return habilitarTLS(fabrica.createSocket(address, port, localAddress, localPort));
    }
}
