/*
 * Sends form-encoded POST requests and returns a 200 reply's body as one string, sharing session
 * cookies through the static store of Docente.msCookieManager. chamadaSemSessao sends no cookies.
 * After a 200 reply from /Teacher/EntrarSessao, or over https also from /Teacher/Conferir, it
 * copies the reply's Set-Cookie headers into that store. chamadaComSessao then sends every stored
 * cookie in a Cookie header, so one of those endpoints must have answered 200 first or the request
 * carries no cookies. Both methods choose the https or plain branch from the address prefix, and
 * getPostDataString builds the body for either.
 */
package br.calvavel.docente;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class Data {

    /**
     * Posts post_data to Address with the stored cookies and returns the body of a 200 reply with
     * its lines joined. Any other status gives an empty string instead of an exception, so callers
     * cannot tell a refused call from an empty reply. context is used only to build the TLS socket
     * factory in the https branch, and network or stream failures propagate as IOException.
     */
    public static String chamadaComSessao(Context context, String Address, HashMap<String, String> post_data)
            throws IOException, Exception {
        URL url = null;
        String resultado = "";

        try {
            url = new URL(Address);

            // The prefix test is case-sensitive: an address starting "HTTPS" takes the plain
            // branch. The cast there still succeeds because HttpsURLConnection extends
            // HttpURLConnection, but neither the TLS factory nor the host check below is
            // installed.
            if (Address.startsWith("https")) {
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                // Both timeouts are in milliseconds, so connecting and each read may wait up to 60
                // seconds before a SocketTimeoutException.
                urlConnection.setReadTimeout(60000);
                urlConnection.setConnectTimeout(60000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                // doOutput has to be true before getOutputStream is called, or that call throws
                // instead of giving a body stream.
                urlConnection.setDoOutput(true);

                //inicia o TLS
                urlConnection.setSSLSocketFactory(new TLSSocketFactory(context));

                //altera a verificacao do host: o do servico, com o certificado valido para ele
                HostnameVerifier verificadorHostName = new HostnameVerifier() {
                    public boolean verify(final String hostName, final SSLSession session) {
                        if(hostName.equalsIgnoreCase(Utils.convertToString(Constantes.URL_SERVICES).replace("https://", ""))
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session))
                            return true;
                        else
                            return false;
                    }
                };
                // Only this connection uses it; the process-wide default stays as it was.
                urlConnection.setHostnameVerifier(verificadorHostName);


                // Every cookie in the shared store is sent, whatever host or path it came from,
                // because getCookies ignores URIs. Each cookie is written by HttpCookie.toString
                // and joined with ";", so two plain cookies a=1 and b=2 become "a=1;b=2". An empty
                // store sends no Cookie header at all.
                int countCookie = Docente.msCookieManager.getCookieStore().getCookies().size();
                if (countCookie > 0) {
                    String cookie = TextUtils.join(";", Docente.msCookieManager.getCookieStore().getCookies());
                    urlConnection.setRequestProperty("Cookie", cookie);
                }

                // The body has to be written and closed before getResponseCode, which completes
                // the request; after that the stream can no longer take data.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The bytes are UTF-8, matching the UTF-8 percent-encoding that getPostDataString
                // applies to each key and value.
                writer.write(getPostDataString(post_data));

                writer.flush();
                // Closing the writer already closes os beneath it.
                writer.close();
                os.close();

                int responseCode = urlConnection.getResponseCode();

                // Only exactly 200 counts: any other status, including other 2xx codes, leaves
                // resultado as "".
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    // The reply is decoded with the platform default charset, which on Android is
                    // UTF-8. readLine drops line breaks, so a body "a\nb" comes back as "ab".
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    while ((line = br.readLine()) != null) {
                        resultado += line;
                    }
                } else if (urlConnection.getErrorStream() != null) {
                    // o corpo do erro e lido, mas o retorno continua vazio; um 201 ou 204 nao tem corpo de erro
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    String erro = "";
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        erro += line;
                    }
                }
            } else {
                // Plain-http path: the same request and cookie handling as above, without the TLS
                // factory or host check; a non-200 reply returns "" without touching the error
                // stream.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(60000);
                urlConnection.setConnectTimeout(60000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                int countCookie = Docente.msCookieManager.getCookieStore().getCookies().size();
                if (countCookie > 0) {
                    String cookie = TextUtils.join(";", Docente.msCookieManager.getCookieStore().getCookies());
                    urlConnection.setRequestProperty("Cookie", cookie);
                }

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(post_data));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    while ((line = br.readLine()) != null) {
                        resultado += line;
                    }
                }
            }
        } catch (IOException e) {
            // Both handlers rethrow unchanged, so a malformed Address (MalformedURLException from
            // new URL) or a refused connection reaches the caller as is.
            throw e;
        } catch (Exception e) {
            throw e;
        }
        // resultado is "" unless the status was 200 and the body had text.
        return resultado;
    }

    /**
     * Posts without any Cookie header and returns the 200 body. Unlike chamadaComSessao, any other
     * status throws an Exception whose message ends in the code, such as "Retorno api : 500". For
     * the session endpoints it also stores the cookies the reply sets, and later chamadaComSessao
     * calls send them.
     */
    public static String chamadaSemSessao(Context context, String Address, HashMap<String, String> post_data) throws Exception {
        URL url = null;
        String resultado = "";

        try {
            url = new URL(Address);

            if (Address.startsWith("https")) {
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setReadTimeout(60000);
                urlConnection.setConnectTimeout(60000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //inicia o TLS
                urlConnection.setSSLSocketFactory(new TLSSocketFactory(context));

                //altera a verificacao do host: o do servico, com o certificado valido para ele
                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    public boolean verify(final String hostName, final SSLSession session) {
                        if(hostName.equalsIgnoreCase(Utils.convertToString(Constantes.URL_SERVICES).replace("https://", ""))
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session))
                            return true;
                        else
                            return false;
                    }
                };
                urlConnection.setHostnameVerifier(hostnameVerifier);


                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(post_data));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    while ((line = br.readLine()) != null) {
                        resultado += line;
                    }

                    // Capture needs an exact string match with the services value plus the path. A
                    // trailing slash, a query string or other letter case in Address skips it even
                    // though the call itself succeeds.
                    if (Address.equals(Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/EntrarSessao") ||
                            Address.equals(Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/Conferir")) {
                        Map<String, List<String>> headers = urlConnection.getHeaderFields();
                        // When the header map has no "Set-Cookie" entry, the store is left as it
                        // was.
                        List<String> cookiesHeader = headers.get("Set-Cookie");
                        if (cookiesHeader != null) {
                            for (String cookie : cookiesHeader) {
                                // Only the first cookie that parse returns for each header is
                                // kept. A malformed header makes parse throw
                                // IllegalArgumentException, which ends the call after the body was
                                // already read.
                                HttpCookie cookieSession = HttpCookie.parse(cookie).get(0);
                                // Adding under a null URI files the cookie with no URI. A cookie
                                // equal by name, domain and path replaces the stored one, so
                                // repeating the call does not pile up duplicates.
                                Docente.msCookieManager.getCookieStore().add(null, cookieSession);
                            }
                        }
                    }
                } else {
                    // A plain Exception carrying only the status; the error body is not read.
                    throw new Exception("Retorno api : " + responseCode);
                }
            } else {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(60000);
                urlConnection.setConnectTimeout(60000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(post_data));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    while ((line = br.readLine()) != null) {
                        resultado += line;
                    }

                    // Over plain http only /Teacher/EntrarSessao captures cookies;
                    // /Teacher/Conferir does not, unlike the https branch.
                    if (Address.equals(Utils.convertToString(Constantes.URL_SERVICES) + "/Teacher/EntrarSessao")) {
                        Map<String, List<String>> headers = urlConnection.getHeaderFields();
                        List<String> cookiesHeader = headers.get("Set-Cookie");
                        if (cookiesHeader != null) {
                            for (String cookie : cookiesHeader) {
                                Docente.msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                            }
                        }
                    }
                } else {
                    throw new Exception("Retorno api : " + responseCode);
                }
            }
        } catch (Exception e) {
            throw e;
        }

        return resultado;
    }

    /**
     * Builds an application/x-www-form-urlencoded body: each key and value is UTF-8
     * percent-encoded and pairs are joined with "&". URLEncoder turns spaces into "+", so {nome="a
     * b", id="1"} gives "nome=a+b&id=1" or "id=1&nome=a+b", because HashMap iteration does not
     * follow insertion order. An empty map gives "", and a null map throws NullPointerException at
     * entrySet.
     */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // first keeps a separator from leading the string: "&" goes before every pair except the
        // first.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
