/*
 * Probes a web service endpoint over HTTP with Apache HttpClient and reports the outcome, with a
 * simple failure-count circuit breaker around the calls. retornaDatosUrl sends a GET and returns
 * the response body as text. verificarURL either only parses the URL or POSTs a fixed SOAP
 * envelope, and it returns a DatosWSDL holding the URL, the timeouts, the body and a Resultado
 * with a code, messages and an S/N success flag. Both methods share the static counters and the
 * ACTIVO flag: consecutive failures switch the service off, and calls rejected while it is off
 * count toward switching it back on.
 */
package jalnovel.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import jalnovel.beans.DatosWSDL;
import jalnovel.beans.Resultado;

/**
 * Every member is static, so all callers in the JVM share one breaker state and one configuration.
 */
public class VerificacionWsdl {

    private static long TIMEOUT_CONNECT = 500;
    private static long TIMEOUT_READ = 1500;

    /**
     * Prefixes the messages, error texts and console lines built below; changing it through the
     * setter affects both request methods.
     */
    private static String NOMBRE_SERVICIO = "WSVerificacion";
    /**
     * False means the breaker is open, but it is only consulted through isACTIVO, which ignores it
     * unless validarConectividad is on.
     */
    private static boolean ACTIVO = true;

    /**
     * Counts calls rejected while inactive; it is reset on reactivation and on any call that ends
     * with a non-null url.
     */
    private static int contadorInactividad = 0;
    /**
     * Counts consecutive failures, meaning calls that end with url set to null after a network
     * attempt; a success or a reactivation resets it.
     */
    private static int contadorFallas = 0;
    /**
     * The check is strictly greater than, so with 5 the sixth consecutive failure (counter 6 > 5)
     * sets ACTIVO to false.
     */
    private static int limiteFallas = 5;
    /**
     * With 30, the 31st rejected call (counter 31 > 30) reactivates the service and clears both
     * counters, but that call itself still returns the inactive result.
     */
    private static int limiteInactividad = 30;
    /**
     * Defaults to false, so isACTIVO reports true and no call is blocked, even though failures
     * still move the counters and can set ACTIVO to false; turning this on later can therefore
     * start in the inactive state.
     */
    private static boolean validarConectividad = false;

    /**
     * When false, verificarURL only checks that the string parses as a URL and makes no network
     * call.
     */
    private static boolean verificarURL = true;

    public static boolean isVerificarURL() {
        return verificarURL;
    }

    public static void setVerificarURL(boolean verificarURL) {
        VerificacionWsdl.verificarURL = verificarURL;
    }

    public static boolean isValidarConectividad() {
        return validarConectividad;
    }

    public static void setValidarConectividad(boolean validarConectividad) {
        VerificacionWsdl.validarConectividad = validarConectividad;
    }

    /**
     * The effective on/off state: the stored ACTIVO only when connectivity validation is enabled,
     * true otherwise.
     */
    public static boolean isACTIVO() {
        if (validarConectividad) {
            return ACTIVO;
        }

        return true;
    }

    /**
     * Only flips the flag; the counters keep their values.
     */
    public static void setACTIVO(boolean ACTIVO) {
        VerificacionWsdl.ACTIVO = ACTIVO;
    }

    /**
     * Fetches ps_url with a GET and returns the body only for status 200; every other outcome
     * returns null. The DatosWSDL and Resultado built here are filled in but not returned, so
     * callers see only the string. pi_timeout sets both the connect and socket timeouts in
     * milliseconds, while pi_timeoutTrx is only stored.
     */
    public static String retornaDatosUrl(String ps_url, int pi_timeout, int pi_timeoutTrx) {
        Resultado resultado = new Resultado();
        DatosWSDL datosWSDL = new DatosWSDL();
        URL url = null;
        String result = null;

        // While inactive, the call is rejected before any network access and counts toward
        // reactivation instead of toward failures.
        if (!isACTIVO()) {
            contadorInactividad++;
            url = null;
            resultado.setCodError("WC0010");
            resultado.setMensaje(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(ServicioWeb Inactivo):" + ps_url);
            resultado.setError("Error al acceder a WSDL(ServicioWeb Inactivo):" + ps_url);
            resultado.setExito("N");
            datosWSDL.setUrl(url);
            datosWSDL.setResultado(resultado);
            // Reactivation happens inside the rejected call, so only the next call is attempted
            // again.
            if (contadorInactividad > limiteInactividad) {
                setACTIVO(true);
                contadorInactividad = 0;
                contadorFallas = 0;
            }
            return result;
        }

        // A null URL returns early without touching either counter.
        if (ps_url == null) {
            url = null;
            datosWSDL.setUrl(url);
            resultado.setCodError("-1");
            resultado.setMensaje("Favor ingrese URL destino");
            resultado.setError("Favor ingrese URL destino");
            resultado.setExito("N");
            datosWSDL.setResultado(resultado);
            return result;
        }
        datosWSDL.setTIMEOUT(pi_timeout);
        datosWSDL.setTIMEOUT_TRX(pi_timeoutTrx);
        String ls_url = ps_url;

        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {

            // Parsing first makes an unsupported protocol throw MalformedURLException; HttpGet
            // then throws IllegalArgumentException for a string that is not a valid URI, and both
            // land in the same catch.
            url = new URL(ls_url);
            HttpGet request = new HttpGet(ls_url);
            // Two fixed headers are sent with every GET.
            request.addHeader("custom-key", "mkyong");
            request.addHeader("User-Agent", "Googlebot");
            // The request starts with a null config, which is replaced in both branches below
            // before execution.
            RequestConfig requestConfig = null;
            request.setConfig(requestConfig);

            // The protocol decides only the wait for a pooled connection: 5000 ms for https and
            // 2000 ms for http; connect and read timeouts both come from pi_timeout.
            if (url.getProtocol().equals("https")) {
                // https
                requestConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(5000)
                        .setConnectTimeout(pi_timeout)
                        .setSocketTimeout(pi_timeout).build();
                request.setConfig(requestConfig);
            } else {
                // http
                requestConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(2000)
                        .setConnectTimeout(pi_timeout)
                        .setSocketTimeout(pi_timeout).build();
                request.setConfig(requestConfig);
            }
            // A new client is created for each call and closed in the finally block, so no
            // connections are reused between calls.
            httpClient = HttpClients.createDefault();
            response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            // A response without an entity leaves url set, so the counters treat it as a success
            // while result stays null.
            if (entity != null) {
                if (response.getStatusLine().getStatusCode() == 200) {
                    // return it as a String
                    resultado.setExito("S");
                    result = EntityUtils.toString(entity);
                } else {
                    // A non-200 status clears url so that the failure counter below counts it,
                    // although no error code is set on resultado in this branch.
                    url = null;
                }
            }

        } catch (MalformedURLException | IllegalArgumentException e) {
            // Clearing url here is what makes the counter logic after the finally block record a
            // failure.
            url = null;
            resultado.setCodError("WC0001");
            resultado.setMensaje(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(MalformedURLException):" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":" + "MalformedURLException:" + e.getMessage());
            resultado.setExito("N");

            System.out.println(NOMBRE_SERVICIO + ":" + "MalformedURLException:" + e.getMessage() + ps_url);

        } catch (IOException e) {
            url = null;
            resultado.setCodError("WC0005");
            resultado.setMensaje(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(IOException):" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(IOException):" + e.getMessage() + ps_url);
            resultado.setExito("N");
            System.out.println(NOMBRE_SERVICIO + e.getMessage() + "-" + ps_url);
        } finally {
            // Closing the response and then the client each in its own try means a failure closing
            // the response still lets the client be closed; close errors are only logged and do
            // not change the result.
            datosWSDL.setResultado(resultado);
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
        // A null url after a network attempt marks a failure; for example, with limiteFallas at 5,
        // failures 1 to 5 only count and the sixth switches the service off.
        if (url == null) {
            contadorFallas++;
            if (contadorFallas > limiteFallas) {
                setACTIVO(false);
            }
        } else {
            contadorFallas = 0;
            contadorInactividad = 0;
        }
        // Only stored on the local DatosWSDL, which is dropped when the method returns.
        datosWSDL.setUrl(url);

        return result;
    }

    /**
     * Checks that an endpoint answers by POSTing a fixed SOAP RecepcionVehiculo envelope and
     * returns a DatosWSDL in every case, never null. On status 200 the body goes into contenido;
     * otherwise Resultado carries the HTTP status or a WC code. The breaker rejection and a null
     * URL return early exactly as in retornaDatosUrl.
     */
    public static DatosWSDL verificarURL(String ps_url, int pi_timeout, int pi_timeoutTrx) {
        Resultado resultado = new Resultado();
        DatosWSDL datosWSDL = new DatosWSDL();
        URL url = null;

        if (!isACTIVO()) {
            contadorInactividad++;
            url = null;
            resultado.setCodError("WC0010");
            resultado.setMensaje(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(ServicioWeb Inactivo):" + ps_url);
            resultado.setError("Error al acceder a WSDL(ServicioWeb Inactivo):" + ps_url);
            resultado.setExito("N");
            datosWSDL.setUrl(url);
            datosWSDL.setResultado(resultado);
            if (contadorInactividad > limiteInactividad) {
                setACTIVO(true);
                contadorInactividad = 0;
                contadorFallas = 0;
            }
            return datosWSDL;
        }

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
        datosWSDL.setTIMEOUT_TRX(pi_timeoutTrx);
        String ls_url = ps_url;

        // The parse-only path returns before the counter update, so it never moves the breaker;
        // any exception from the URL constructor is reported as code -1.
        if (!verificarURL) {

            try {

                url = new URL(ps_url);
                resultado.setExito("S");
            } catch (Exception e) {
                url = null;
                resultado.setCodError("-1");
                resultado.setMensaje("Error URL");
                resultado.setError("Error URL");
                resultado.setExito("N");
            }

            datosWSDL.setUrl(url);
            datosWSDL.setResultado(resultado);
            return datosWSDL;
        }

        // Unlike retornaDatosUrl, the config is chosen by whether the text "https" appears
        // anywhere in the URL string, with a 3000 ms connection-request wait for that case and
        // 2000 ms otherwise.
        RequestConfig requestConfig = null;

        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            url = new URL(ls_url);

            if (ls_url.contains("https")) {
                System.out.println("Se establece conf https");

                requestConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(3000)
                        .setConnectTimeout(pi_timeout)
                        .setSocketTimeout(pi_timeout).build();
            } else {
                System.out.println("Se establece conf http");

                requestConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(2000)
                        .setConnectTimeout(pi_timeout)
                        .setSocketTimeout(pi_timeout).build();
            }
            // The client is created before the request so that the finally block closes it even if
            // building or sending the request fails.
            httpClient = HttpClients.createDefault();
            
            // The URL is posted to as given, including any query string.
            HttpPost postRequest = new HttpPost(ls_url);
            postRequest.setConfig(requestConfig);

            //definimos content-type - xml
            postRequest.addHeader("content-type", "text/xml;charset=UTF-8");

            //creamos trama a enviar
            String ls_trama = "<env:Envelope\n"
                    + "	xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"\n"
                    + "	xmlns:urn=\"\">\n"
                    + "	<env:Header/>\n"
                    + "	<env:Body>\n"
                    + "		<RecepcionVehiculo>\n"
                    + "			<Tipo_Orden>RT1</Tipo_Orden>\n"
                    + "			<Numero_Orden>867820</Numero_Orden>\n"
                    + "			<Repeticion>1</Repeticion>\n"
                    + "			<Fecha_hora_orden>28-06-2021 11:48:27</Fecha_hora_orden>\n"
                    + "			<Institucion>0</Institucion>\n"
                    + "			<Centro_rtv>001</Centro_rtv>\n"
                    + "			<Tramite>2311360</Tramite>\n"
                    + "			<Proceso>GADMATTRA2</Proceso>\n"
                    + "			<Placa>MAA1158</Placa>\n"
                    + "			<Vin>8L0TS7327CE008612</Vin>\n"
                    + "			<Marca>459</Marca>\n"
                    + "			<Modelo>14579</Modelo>\n"
                    + "			<Anio_Modelo>2012</Anio_Modelo>\n"
                    + "			<Motor>JT614802</Motor>\n"
                    + "			<Clase_transporte>COM</Clase_transporte>\n"
                    + "			<Sub_clase>PER</Sub_clase>\n"
                    + "			<Ambito>COM</Ambito>\n"
                    + "			<Tipo_transporte>INS</Tipo_transporte>\n"
                    + "			<Clase_servicio>PUB</Clase_servicio>\n"
                    + "			<Clase_vehiculo>C</Clase_vehiculo>\n"
                    + "			<Tipo_vehiculo>C03</Tipo_vehiculo>\n"
                    + "			<Color1>AMA</Color1>\n"
                    + "			<Color2>AMA</Color2>\n"
                    + "			<Cilindraje>3000</Cilindraje>\n"
                    + "			<Combustible>DIE</Combustible>\n"
                    + "			<Carroceria>MET</Carroceria>\n"
                    + "			<Tipo_peso>LIV</Tipo_peso>\n"
                    + "			<Capacidad>17</Capacidad>\n"
                    + "			<Numero_ejes>2</Numero_ejes>\n"
                    + "			<Numero_ruedas>4</Numero_ruedas>\n"
                    + "			<valorADH>5</valorADH>\n"
                    + "			<valorImpronta>0</valorImpronta>\n"
                    + "			<valorRTV>18.19</valorRTV>\n"
                    + "			<Cliente_Tipo_ID>CED</Cliente_Tipo_ID>\n"
                    + "			<Cliente_Identificador>0000000000</Cliente_Identificador>\n"
                    + "			<Cliente_Nombre>CLIENTE DE PRUEBA</Cliente_Nombre>\n"
                    + "			<Cliente_Direccion>CALLE DE PRUEBA 123</Cliente_Direccion>\n"
                    + "			<Cliente_Canton>PORTOVIEJO</Cliente_Canton>\n"
                    + "			<Cliente_Provincia>MANABÍ</Cliente_Provincia>\n"
                    + "			<Cliente_Telefono>000000000</Cliente_Telefono>\n"
                    + "			<Cliente_Email>cliente@correo.example</Cliente_Email>\n"
                    + "			<FechaMatricula>03-07-2018</FechaMatricula>\n"
                    + "			<FechaVigencia>02-07-2023</FechaVigencia>\n"
                    + "		</RecepcionVehiculo>\n"
                    + "	</env:Body>\n"
                    + "</env:Envelope>";
            // The envelope is encoded as UTF-8, matching the charset declared in the content-type
            // header.
            StringEntity userEntity = new StringEntity(ls_trama, "UTF-8");
            //establecemos la trama a enviar
            postRequest.setEntity(userEntity);
            // enviamos la trama y recibimos la respuesta
            response = httpClient.execute(postRequest);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Success needs both an entity and status 200; as in the GET variant, a response
                // without an entity keeps url set and leaves exito unset.
                if (response.getStatusLine().getStatusCode() == 200) {
                    //recibimos el resultado
                    resultado.setExito("S");
                    String result = EntityUtils.toString(entity);

                    datosWSDL.setContenido(result);
                } else {
                    // The error body is read and printed before the status details are recorded;
                    // for example, a 500 response gives codError "500" and the reason phrase in
                    // both the error and the message.
                    String result = EntityUtils.toString(entity);

                    System.out.println(result);
                    url = null;
                    resultado.setExito("N");
                    resultado.setCodError(Integer.toString(response.getStatusLine().getStatusCode()));
                    resultado.setError(NOMBRE_SERVICIO + ":" + response.getStatusLine().getReasonPhrase());
                    resultado.setMensaje(NOMBRE_SERVICIO + ":" + response.getStatusLine().getReasonPhrase());
                    System.out.println(NOMBRE_SERVICIO + ":" + response.getStatusLine().getReasonPhrase());
                }

            }

        } catch (MalformedURLException | IllegalArgumentException e) {
            url = null;
            resultado.setCodError("WC0001");
            resultado.setMensaje(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(MalformedURLException):-" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":" + "MalformedURLException:" + e.getMessage());
            resultado.setExito("N");

            System.out.println(NOMBRE_SERVICIO + ":" + "MalformedURLException:" + e.getMessage() + "-" + ps_url);

        } catch (IOException e) {
            url = null;
            resultado.setCodError("WC0005");
            resultado.setMensaje(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(IOException):" + "-" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(IOException):" + e.getMessage() + "-" + ps_url);
            resultado.setExito("N");
            System.out.println(NOMBRE_SERVICIO + e.getMessage() + "-" + ps_url);
        } finally {
            // Resultado is attached here so it reaches the returned DatosWSDL on success and on
            // every caught exception alike.
            datosWSDL.setResultado(resultado);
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
        // Same breaker bookkeeping as retornaDatosUrl, shared through the static counters, so
        // failures from both methods add up together.
        if (url == null) {
            contadorFallas++;
            if (contadorFallas > limiteFallas) {
                setACTIVO(false);
            }
        } else {
            contadorFallas = 0;
            contadorInactividad = 0;
        }
        // Set after the counters so that a failed call returns a null URL alongside its Resultado.
        datosWSDL.setUrl(url);
        return datosWSDL;
    }

    /**
     * Command-line check: calls verificarURL once with 5000 ms timeouts and prints each field of
     * the result.
     */
    public static void main(String[] args) {
        // Uses the first argument as the endpoint when given, otherwise a built-in address.
        DatosWSDL datos = verificarURL(args.length > 0 ? args[0] : "http://203.0.113.10:4884/wsservicio/wsservicio.php?WSDL", 5000, 5000);
        System.out.println(datos.getUrl());
        System.out.println(datos.getContenido());
        System.out.println(datos.getResultado().getCodError());
        System.out.println(datos.getResultado().getError());
        System.out.println(datos.getResultado().getMensaje());
        System.out.println(datos.getResultado().getExito());
    }

    public static String getNOMBRE_SERVICIO() {
        return NOMBRE_SERVICIO;
    }

    public static void setNOMBRE_SERVICIO(String NOMBRE_SERVICIO) {
        VerificacionWsdl.NOMBRE_SERVICIO = NOMBRE_SERVICIO;
    }

    public static long getTIMEOUT_CONNECT() {
        return TIMEOUT_CONNECT;
    }

    public static void setTIMEOUT_CONNECT(long TIMEOUT_CONNECT) {
        VerificacionWsdl.TIMEOUT_CONNECT = TIMEOUT_CONNECT;
    }

    public static long getTIMEOUT_READ() {
        return TIMEOUT_READ;
    }

    public static void setTIMEOUT_READ(long TIMEOUT_READ) {
        VerificacionWsdl.TIMEOUT_READ = TIMEOUT_READ;
    }

    public static int getContadorFallas() {
        return contadorFallas;
    }

    /**
     * Lets callers reset or preset the failure count directly; the change takes effect on the next
     * failure check.
     */
    public static void setContadorFallas(int contadorFallas) {
        VerificacionWsdl.contadorFallas = contadorFallas;
    }

    public static int getContadorInactividad() {
        return contadorInactividad;
    }

    /**
     * Setting this near limiteInactividad makes the next rejected call reactivate the service.
     */
    public static void setContadorInactividad(int contadorInactividad) {
        VerificacionWsdl.contadorInactividad = contadorInactividad;
    }

    public static int getLimiteFallas() {
        return limiteFallas;
    }

    /**
     * Read on every failure, so lowering it below the current count opens the breaker at the next
     * failure.
     */
    public static void setLimiteFallas(int limiteFallas) {
        VerificacionWsdl.limiteFallas = limiteFallas;
    }

    public static int getLimiteInactividad() {
        return limiteInactividad;
    }

    /**
     * Read on every rejected call, so changes apply immediately to an inactive service.
     */
    public static void setLimiteInactividad(int limiteInactividad) {
        VerificacionWsdl.limiteInactividad = limiteInactividad;
    }

}
