/*
 * Sends a SOAP envelope by HTTP POST with Apache HttpClient and wraps the reply or the failure in
 * a DatosWSDL whose Resultado has exito "S" or "N". consumirSoap also acts as a simple circuit
 * breaker. The active flag is read and set through VerificacionWsdl, while the failure and
 * inactivity counters and their limits are static fields here, shared by every caller. Consecutive
 * failures beyond limiteFallas switch the service off. While it is off, calls return WC0010
 * without using the network, until more than limiteInactividad calls have been refused and the
 * service is switched back on. main is a manual test that posts a sample envelope and prints the
 * result.
 */
package jalnovel.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import jalnovel.beans.DatosWSDL;
import jalnovel.beans.Resultado;

public class Consumos {

    public Consumos() {
    }

    /**
     * Takes the URL from the first argument if there is one and posts an envelope with empty
     * fields and no extra headers. It uses a 1500 ms socket and pool timeout and a 2000 ms connect
     * timeout. getResultado is never null, because every return path of consumirSoap sets it.
     */
    public static void main(String[] args) {
        String ls_url = args.length > 0 ? args[0] : "http://192.168.5.115:5022/WSCloudInfraccionesANT/WSCloudInfraccionesSegANT";
        String tramaEnvio = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws/\">\n"
                + "   <soapenv:Header/>\n"
                + "   <soapenv:Body>\n"
                + "      <ws:replicarInfraccion>\n"
                + "         <empresaGAD>05</empresaGAD>\n"
                + "         <infraccion>\n"
                + "            <cabecera></cabecera>\n"
                + "            <detalle></detalle>\n"
                + "            <idEmpresa></idEmpresa>\n"
                + "            <idInfraccionANT></idInfraccionANT>\n"
                + "            <idInfraccionGAD></idInfraccionGAD>\n"
                + "            <idOficina></idOficina>\n"
                + "         </infraccion>\n"
                + "      </ws:replicarInfraccion>\n"
                + "   </soapenv:Body>\n"
                + "</soapenv:Envelope>";
        DatosWSDL datos = consumirSoap(ls_url, tramaEnvio, null, 1500, 2000);
        System.out.println(datos.getUrl());
        System.out.println(datos.getContenido());
        System.out.println(datos.getResultado().getCodError());
        System.out.println(datos.getResultado().getError());
        System.out.println(datos.getResultado().getMensaje());
        System.out.println(datos.getResultado().getExito());
    }

    /**
     * Returns the URL on success and null on any failure. The reply body goes into contenido only
     * for HTTP 200. No checked exception escapes. pi_timeout is both the pool-lease and the socket
     * timeout in milliseconds, and a positive pi_timeoutConnect replaces both default connect
     * timeouts.
     */
    public static DatosWSDL consumirSoap(String ps_url, String ps_trama, Map<String, List<String>> p_cab, int pi_timeout, int pi_timeoutConnect) {

        // The defaults apply only when pi_timeoutConnect is zero or negative: 2000 ms for HTTP and
        // 3000 ms for HTTPS.
        int ln_connectionTimeoutHttp = 2000;
        int ln_connectionTimeoutHttps = 3000;
        
        if (pi_timeoutConnect>0) {
            ln_connectionTimeoutHttp = pi_timeoutConnect;
            ln_connectionTimeoutHttps = pi_timeoutConnect;
        }
        
        Resultado resultado = new Resultado();
        DatosWSDL datosWSDL = new DatosWSDL();
        URL url = null;
        // The breaker is checked first, so while the service is off even a null URL gets WC0010.
        if (!VerificacionWsdl.isACTIVO()) {
            contadorInactividad++;

            url = null;
            resultado.setCodError("WC0010");
            resultado.setMensaje(NOMBRE_SERVICIO + ":Error al acceder a WSDL(ServicioWeb Inactivo):" + ps_url);
            resultado.setError("Error al acceder a WSDL(ServicioWeb Inactivo):" + ps_url);
            resultado.setExito("N");
            datosWSDL.setUrl(url);
            datosWSDL.setResultado(resultado);
            // The counter rises once per refused call. With limiteInactividad 30, the 31st refusal
            // switches the service back on while still returning WC0010, and the 32nd call reaches
            // the network.
            if (contadorInactividad > limiteInactividad) {
                VerificacionWsdl.setACTIVO(true);
                contadorInactividad = 0;
                contadorFallas = 0;
            }
            return datosWSDL;
        }
        // Returns before any counter changes, so a null URL neither trips nor resets the breaker.
        if (ps_url == null) {
            url = null;
            datosWSDL.setUrl(url);
            resultado.setCodError("-1");
            resultado.setMensaje("Favor ingrese URL destino");
            resultado.setError("Favor ingrese URL destino");
            resultado.setExito("N");
            datosWSDL.setResultado(resultado);
            return datosWSDL;
        }

        datosWSDL.setTIMEOUT(pi_timeout);
        // Records the HTTP connect timeout even for an HTTPS URL that got the 3000 ms default.
        datosWSDL.setTIMEOUT_TRX(ln_connectionTimeoutHttp);

        String ls_url = ps_url;
        RequestConfig requestConfig = null;
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;

        try {
            // A MalformedURLException here goes to the WC0001 handler.
            url = new URL(ls_url);
            //se arma un post
            if (ls_url.contains("https")) {
                // Chosen by substring match, so any URL containing "https" anywhere, even in its
                // path, gets the HTTPS connect timeout. The two branches differ only in that
                // value.
                requestConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(pi_timeout)
                        .setConnectTimeout(ln_connectionTimeoutHttps)
                        .setSocketTimeout(pi_timeout)
                        .build();
            } else {
                requestConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(pi_timeout)
                        .setConnectTimeout(ln_connectionTimeoutHttp)
                        .setSocketTimeout(pi_timeout)
                        .build();
            }
            // A new client is created per call and closed in finally, so no connection is reused
            // between calls.
            httpClient = HttpClients.createDefault();

            HttpPost postRequest = new HttpPost(ls_url);

            postRequest.setConfig(requestConfig);
            // Added before the caller's headers, so a content-type in p_cab is sent as a second
            // header rather than replacing this one.
            postRequest.addHeader("content-type", "text/xml;charset=UTF-8");
            if (p_cab != null) {
                Iterator<Map.Entry<String, List<String>>> entries = p_cab.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, List<String>> entry = entries.next();
                    String key = entry.getKey();
                    // An empty value list makes get(0) throw IndexOutOfBoundsException, which no
                    // catch block handles; the finally block still closes the client.
                    List<String> list = entry.getValue();
                    // only the first value of each header is sent
                    String value = list.get(0);
                    postRequest.addHeader(key, value);
                }
            }
            String ls_trama = ps_trama;
            // The body is encoded as UTF-8, matching the charset declared in the content-type
            // header.
            StringEntity userEntity = new StringEntity(ls_trama, "UTF-8");
            postRequest.setEntity(userEntity);
            //se ejecuta el post 
            response = httpClient.execute(postRequest);
            //se preparan las entidades..
            HttpEntity entity = response.getEntity();

            // With no entity, url stays set and the breaker counts the call as a success.
            if (entity != null) {
                // Only status 200 is a success; any other code, including other 2xx codes, takes
                // the error branch.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    resultado.setExito("S");
                    //salvando el reply
                    String result = EntityUtils.toString(entity);
                    datosWSDL.setContenido(result);
                } else {
                    // Clearing url marks the call as failed for the counter update after the try.
                    // codError holds the numeric status, for example "500".
                    url = null;
                    resultado.setExito("N");
                    resultado.setCodError(Integer.toString(response.getStatusLine().getStatusCode()));
                    resultado.setError(NOMBRE_SERVICIO + ":" + response.getStatusLine().getReasonPhrase());
                    resultado.setMensaje(NOMBRE_SERVICIO + ":" + response.getStatusLine().getReasonPhrase());
                    System.out.println(NOMBRE_SERVICIO + ":" + response.getStatusLine().getReasonPhrase());
                    //salvando el reply
                    String result = EntityUtils.toString(entity);
                    System.out.println(result);
                }
            }
        } catch (MalformedURLException | IllegalArgumentException e) {
            url = null;
            resultado.setCodError("WC0001");
            resultado.setMensaje(NOMBRE_SERVICIO + ":Error al acceder a WSDL(MalformedURLException):-" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":MalformedURLException:" + e.getMessage());
            resultado.setExito("N");
            System.out.println(NOMBRE_SERVICIO + ":MalformedURLException:" + e.getMessage() + "-" + ps_url);
        } catch (IOException e) {
            url = null;
            resultado.setCodError("WC0005");
            resultado.setMensaje(NOMBRE_SERVICIO + ":Error al acceder a WSDL(IOException):-" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":Error al acceder a WSDL(IOException):" + e.getMessage() + "-" + ps_url);
            resultado.setExito("N");
            System.out.println(NOMBRE_SERVICIO + e.getMessage() + "-" + ps_url);
        } finally {
            // Attaching the Resultado here reaches every path through the try, including both
            // error handlers.
            datosWSDL.setResultado(resultado);
             // The response and the client are closed in separate try blocks, so a failed close of
             // one still closes the other. Close errors are only logged and leave the result
             // unchanged.
             try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(VerificacionWsdl.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(VerificacionWsdl.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        }

        // With limiteFallas 5, the sixth consecutive failure raises contadorFallas to 6 and
        // switches the service off. Any success in between resets the count to 0.
        if (url == null) {
            contadorFallas++;
            if (contadorFallas > limiteFallas) {
                VerificacionWsdl.setACTIVO(false);
            }
        } else {
            contadorFallas = 0;
            contadorInactividad = 0;
        }
        datosWSDL.setUrl(url);
        return datosWSDL;
    }

    /**
     * consumirSoap takes its timeouts from its arguments, so these two values are read and written
     * only through the accessors below.
     */
    private static long TIMEOUT_CONNECT = 500;
    private static long TIMEOUT_READ = 1500;
    private static String NOMBRE_SERVICIO = "WSVerificacion";
    private static boolean ACTIVO = true;
    /**
     * These counters are static and shared by all callers of consumirSoap, so every call updates
     * the same counts.
     */
    private static int contadorInactividad = 0;
    private static int contadorFallas = 0;
    /**
     * The service is switched off when contadorFallas exceeds this value, which takes limit + 1
     * consecutive failures.
     */
    private static int limiteFallas = 5;
    private static int limiteInactividad = 30;
    private static boolean validarConectividad = false;
    private static boolean verificarURL = true;

    public static boolean isACTIVO() {
        return ACTIVO;
    }

    public static void setACTIVO(boolean ACTIVO) {
        Consumos.ACTIVO = ACTIVO;
    }

    public static String getNOMBRE_SERVICIO() {
        return NOMBRE_SERVICIO;
    }

    public static void setNOMBRE_SERVICIO(String NOMBRE_SERVICIO) {
        Consumos.NOMBRE_SERVICIO = NOMBRE_SERVICIO;
    }

    public static long getTIMEOUT_CONNECT() {
        return TIMEOUT_CONNECT;
    }

    public static void setTIMEOUT_CONNECT(long TIMEOUT_CONNECT) {
        Consumos.TIMEOUT_CONNECT = TIMEOUT_CONNECT;
    }

    public static long getTIMEOUT_READ() {
        return TIMEOUT_READ;
    }

    public static void setTIMEOUT_READ(long TIMEOUT_READ) {
        Consumos.TIMEOUT_READ = TIMEOUT_READ;
    }

    public static int getContadorFallas() {
        return contadorFallas;
    }

    /**
     * Writing 0 restarts the count toward limiteFallas.
     */
    public static void setContadorFallas(int contadorFallas) {
        Consumos.contadorFallas = contadorFallas;
    }

    public static int getContadorInactividad() {
        return contadorInactividad;
    }

    public static void setContadorInactividad(int contadorInactividad) {
        Consumos.contadorInactividad = contadorInactividad;
    }

    public static int getLimiteFallas() {
        return limiteFallas;
    }

    /**
     * With 0, the first failure switches the service off.
     */
    public static void setLimiteFallas(int limiteFallas) {
        Consumos.limiteFallas = limiteFallas;
    }

    public static int getLimiteInactividad() {
        return limiteInactividad;
    }

    /**
     * With 0, the first refused call already switches the service back on.
     */
    public static void setLimiteInactividad(int limiteInactividad) {
        Consumos.limiteInactividad = limiteInactividad;
    }

    public static boolean isValidarConectividad() {
        return validarConectividad;
    }

    public static void setValidarConectividad(boolean validarConectividad) {
        Consumos.validarConectividad = validarConectividad;
    }

    public static boolean isVerificarURL() {
        return verificarURL;
    }

    public static void setVerificarURL(boolean verificarURL) {
        Consumos.verificarURL = verificarURL;
    }

}
