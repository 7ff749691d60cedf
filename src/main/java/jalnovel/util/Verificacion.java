/*
 * Checks whether a URL answers an HTTP GET with status 200, optionally hands back the body, and
 * keeps a process-wide circuit breaker in static fields. retornaDatosUrl and verificarURL take the
 * same path: a gate on the ACTIVO flag, a null check, URL parsing, one GET with timeouts chosen by
 * scheme, and then a tally that updates the shared counters. When consecutive failures exceed
 * limiteFallas the flag is switched off. If validarConectividad is on, later calls are then
 * refused until more than limiteInactividad refusals have been counted, which resets the breaker.
 * All counters and flags are static, so every caller in the JVM shares them.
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
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import jalnovel.beans.DatosWSDL;
import jalnovel.beans.Resultado;

public class Verificacion {

    private static long TIMEOUT_CONNECT = 500;
    private static long TIMEOUT_READ = 1500;
    /**
     * Prefixed to the messages stored in Resultado and to console output; the setter changes it
     * for all later calls.
     */
    private static String NOMBRE_SERVICIO = "WSVerificacion";

    /**
     * Breaker flag: the failure tally switches it off, and the inactivity reset switches it back
     * on.
     */
    private static boolean ACTIVO=true;
    /**
     * Counts calls refused while the breaker is off; any successful check also clears it.
     */
    private static int contadorInactividad=0;
    /**
     * Counts consecutive failed checks; a check that leaves url non-null sets it back to 0.
     */
    private static int contadorFallas=0;
    /**
     * The breaker opens when the count goes past this value, so with 5 it is the sixth consecutive
     * failure that sets ACTIVO to false.
     */
    private static int limiteFallas=5;
    /**
     * With 20, the 21st refused call resets the flag and both counters, but that call still
     * returns the refusal it already built.
     */
    private static int limiteInactividad=20;
    /**
     * When false, the gate never refuses calls, though failures still count and still switch
     * ACTIVO off underneath.
     */
    private static boolean validarConectividad=false;
    /**
     * Only verificarURL reads this; when false it checks URL syntax and sends no request.
     */
    private static boolean verificarURL=true;

    public static boolean isVerificarURL() {
        return verificarURL;
    }

    public static void setVerificarURL(boolean verificarURL) {
        Verificacion.verificarURL = verificarURL;
    }

    public static boolean isValidarConectividad() {
        return validarConectividad;
    }

    public static void setValidarConectividad(boolean validarConectividad) {
        Verificacion.validarConectividad = validarConectividad;
    }

    /**
     * Reports the stored flag only when connectivity validation is on; otherwise it reports true
     * whatever ACTIVO holds.
     */
    public static boolean isACTIVO() {
        if(validarConectividad){
            return ACTIVO;
        }else{
            return true;
        }
    }

    /**
     * Forces the breaker state by hand; the counters are left as they are.
     */
    public static void setACTIVO(boolean ACTIVO) {
        Verificacion.ACTIVO = ACTIVO;
    }

    /**
     * Returns the response body when the server answers 200, and null in every other case: breaker
     * refusal, null URL, non-200 status or exception. The DatosWSDL and Resultado built here stay
     * local, so callers only see the returned string and the effect on the static counters.
     */
    public static String retornaDatosUrl(String ps_url, int pi_timeout, int pi_timeoutTrx) {
        Resultado resultado=new Resultado();
        DatosWSDL datosWSDL=new DatosWSDL();

        URL url = null;
        String result = null;

        // When the breaker is open, the call is counted as inactive and returns null without any
        // network access.
        if(!isACTIVO()){
            contadorInactividad++;
            url = null;
            resultado.setCodError("WC0010");
            resultado.setMensaje(NOMBRE_SERVICIO + ":" +"Error al acceder a WSDL(ServicioWeb Inactivo):" + ps_url);
            resultado.setError("Error al acceder a WSDL(ServicioWeb Inactivo):" + ps_url);
            resultado.setExito("N");
            datosWSDL.setUrl(url);
            datosWSDL.setResultado(resultado);
            if(contadorInactividad>limiteInactividad){
                //Reiniciamos contadores y flag
                setACTIVO(true);
                contadorInactividad=0;
                contadorFallas=0;
            }
            return result;
        }
        // A null URL returns early, before the tally, so it neither counts as a failure nor resets
        // the counters.
        if (ps_url==null){
            url = null;
            datosWSDL.setUrl(url);
            resultado.setCodError( "-1");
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
        // new URL throws MalformedURLException for bad syntax, and HttpGet throws
        // IllegalArgumentException for strings that URL accepts but URI rejects; both are caught
        // by the first catch.
        try {
            // Verificamos URL válida
            url= new URL(ls_url);

            // Ejecuta un Get
            HttpGet request = new HttpGet(ls_url);
            // These fixed headers are sent with every request.
            request.addHeader("custom-key", "demo-key");
            request.addHeader("User-Agent", "Googlebot");

            // The request starts with a null config, which both branches below replace.
            RequestConfig requestConfig = null;
            request.setConfig(requestConfig);

            if(url.getProtocol().equals("https")){
                requestConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(5000)
                        .setConnectTimeout(pi_timeout)
                        .setSocketTimeout(pi_timeout)
                        .build();
                request.setConfig(requestConfig);
            }else{
                requestConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(2000) // Tiempo de esperar HttpClient
                        .setConnectTimeout(pi_timeout)
                        .setSocketTimeout(pi_timeout)
                        .build();
                request.setConfig(requestConfig);
            }

            // Crea un nuevo HttpClient y ejecuta la peticion
            httpClient = HttpClients.createDefault();
            // A new default client is created for each call and closed in finally, so no
            // connections are reused between calls.
            response = httpClient.execute(request);

            //Obtenermos el resultado de la respuesta
            HttpEntity entity = response.getEntity();
            // A 200 with a body counts as success. Any other status nulls url, so it counts as a
            // failure. A response with no entity keeps url set and returns null, yet is tallied as
            // a success.
            if (entity != null) {
                if (response.getStatusLine().getStatusCode() == 200) {
                    resultado.setExito("S");
                    // Reads the whole body into memory, decoding it with the charset named in
                    // Content-Type; a read error goes to the IOException catch.
                    result = EntityUtils.toString(entity);
                } else {
                    url = null;
                }
            }

        }catch (MalformedURLException | IllegalArgumentException e) {
            // Nulling url here is what makes the tally below count this call as a failure.
            url = null;
            resultado.setCodError( "WC0001");
            resultado.setMensaje( NOMBRE_SERVICIO + ":" +  "Error al acceder a WSDL(MalformedURLException):" + ps_url);
            resultado.setError( NOMBRE_SERVICIO + ":" +  "MalformedURLException:" + e.getMessage());
            resultado.setExito("N");
            System.out.println(NOMBRE_SERVICIO + ":" + "MalformedURLException:" + e.getMessage() + ps_url);

        } catch (IOException e) {
            url = null;
            resultado.setCodError( "WC0005");
            resultado.setMensaje(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(IOException):" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(IOException):" + e.getMessage()+ ps_url);
            resultado.setExito("N");
            System.out.println(NOMBRE_SERVICIO + e.getMessage() + "-" + ps_url);

        }finally {

            // The response is closed before its client, and each close has its own try, so a
            // failure closing one still lets the other close.
            datosWSDL.setResultado(resultado);

            try{
                // Cerramos response
                if (response != null){
                    response.close();
                }

                } catch (IOException ex) {
                    Logger.getLogger(Verificacion.class.getName()).log(Level.SEVERE, null, ex);
                }
            try{
                // Cerramos clienhttp
                if (httpClient != null){
                    httpClient.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(Verificacion.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        // Contabilizar si exite URL
        if(url==null) {
            // Failures only accumulate across consecutive calls. For example, with limiteFallas 5,
            // failures 1 to 5 leave ACTIVO on and the sixth turns it off.
            contadorFallas++;
            if (contadorFallas > limiteFallas) {
                setACTIVO(false);
            }
        }else{
            // Any success clears both counters, ending a run of failures or of refusals.
            contadorFallas=0;
            contadorInactividad=0;
        }


        datosWSDL.setUrl(url);
        return result;
    }

    /**
     * Returns a DatosWSDL holding the parsed URL (null unless the check succeeds), a Resultado
     * with Exito "S" or "N" and an error code, and the body as contenido on a 200 response.
     */
    public static DatosWSDL verificarURL(String ps_url, int pi_timeout, int pi_timeoutTrx) {
        Resultado resultado=new Resultado();
        DatosWSDL datosWSDL=new DatosWSDL();

        URL url = null;

        // Verificamos si ya el servicio esta caido..flag ACTIVO
        if(!isACTIVO()){
            // Same breaker gate as retornaDatosUrl, reported with code WC0010; the call that
            // triggers the reset still returns this refusal.
            contadorInactividad++;
            url = null;
            resultado.setCodError("WC0010");
            resultado.setMensaje(NOMBRE_SERVICIO + ":" +"Error al acceder a WSDL(ServicioWeb Inactivo):" + ps_url);
            resultado.setError("Error al acceder a WSDL(ServicioWeb Inactivo):" + ps_url);
            resultado.setExito("N");
            datosWSDL.setUrl(url);
            datosWSDL.setResultado(resultado);
            if(contadorInactividad>limiteInactividad){
                //Reiniciamos contadores y flag
                setACTIVO(true);
                contadorInactividad=0;
                contadorFallas=0;
            }
            return datosWSDL;
        }
        // A null URL is reported with code -1 and never reaches the failure tally.
        if (ps_url==null){
            url = null;
            datosWSDL.setUrl(url);
            resultado.setCodError( "-1");
            resultado.setMensaje("Favor ingrese URL destino");
            resultado.setError("Favor ingrese URL destino");
            resultado.setExito("N");
            datosWSDL.setResultado(resultado);
            return datosWSDL;
        }

        datosWSDL.setTIMEOUT(pi_timeout);
        datosWSDL.setTIMEOUT_TRX(pi_timeoutTrx);
        String ls_url = ps_url;

        // Si no verificar la URL...solo se valida formato
        if (!verificarURL){

            // Format-only mode: a URL that parses succeeds and nothing is sent. This path returns
            // before the tally, so it never opens or resets the breaker.
            try {
                url= new URL(ps_url);
                resultado.setExito("S");
            }catch (Exception e) {
                url = null;
                resultado.setCodError( "-1");
                resultado.setMensaje("Error URL");
                resultado.setError("Error URL");
                resultado.setExito("N");
            }
            datosWSDL.setUrl(url);
            datosWSDL.setResultado(resultado);
            return datosWSDL;
        }

        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            // Verificamos URL valida
            url= new URL(ls_url);

            // Ejecuta un Get
            HttpGet request = new HttpGet(ls_url);
            request.addHeader("custom-key", "demo-key");
            request.addHeader("User-Agent", "Googlebot");

            RequestConfig requestConfig = null;
            request.setConfig(requestConfig);

            // HTTPS waits up to 3000 ms here for a connection from the client, against 5000 ms in
            // retornaDatosUrl.
            if(url.getProtocol().equals("https")){
                requestConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(3000)
                        .setConnectTimeout(pi_timeout)
                        .setSocketTimeout(pi_timeout)
                        .build();
                request.setConfig(requestConfig);
            }else{
                requestConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(2000) // Tiempo de esperar HttpClient
                        .setConnectTimeout(pi_timeout)
                        .setSocketTimeout(pi_timeout)
                        .build();
                request.setConfig(requestConfig);
            }

            // Crea un nuevo HttpClient y ejecuta la peticion
            httpClient = HttpClients.createDefault();
            response = httpClient.execute(request);

            //Obtenermos el resultado de la respuesta
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                if (response.getStatusLine().getStatusCode() == 200) {
                    // Only on 200 with a body is contenido filled; every other outcome leaves it
                    // unset.
                    resultado.setExito("S");
                    String result = EntityUtils.toString(entity);
                    datosWSDL.setContenido(result);
                } else {
                    // A non-200 status becomes the error code as text, for example 404 gives
                    // "404", with the reason phrase and URL in the messages.
                    url = null;
                    resultado.setExito("N");
                    resultado.setCodError(Integer.toString(response.getStatusLine().getStatusCode()));
                    resultado.setError(NOMBRE_SERVICIO + ":" + response.getStatusLine().getReasonPhrase() + "-" + ps_url);
                    resultado.setMensaje(NOMBRE_SERVICIO + ":" + response.getStatusLine().getReasonPhrase() + "-" + ps_url);
                    System.out.println(NOMBRE_SERVICIO + ":" + response.getStatusLine().getReasonPhrase() + "-" + ps_url);
                }
            }

        } catch (MalformedURLException e) {
            // MalformedURLException extends IOException, so this catch must come before the
            // IOException one or the code would not compile. An IllegalArgumentException from
            // HttpGet is not caught here and ends up in the generic catch with WC0006.
            url = null;
            resultado.setCodError( "WC0001");
            resultado.setMensaje( NOMBRE_SERVICIO + ":" +  "Error al acceder a WSDL(MalformedURLException):-" + ps_url);
            resultado.setError( NOMBRE_SERVICIO + ":" +  "MalformedURLException:" + e.getMessage());
            resultado.setExito("N");
            System.out.println(NOMBRE_SERVICIO + ":" + "MalformedURLException:" + e.getMessage() + "-" + ps_url);

        } catch (IOException e) {
            url = null;
            resultado.setCodError( "WC0005");
            resultado.setMensaje(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(IOException):-" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(IOException):" + e.getMessage()+ "-" + ps_url);
            resultado.setExito("N");
            System.out.println(NOMBRE_SERVICIO + e.getMessage() + "-" + ps_url);

        }catch (Exception e) {
            // Catches anything else, such as IllegalArgumentException from HttpGet or runtime
            // errors from the client, under WC0006, reusing the IOException wording.
            url = null;
            resultado.setCodError( "WC0006");
            resultado.setMensaje(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(IOException):-" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":" + "Error al acceder a WSDL(IOException):" + e.getMessage()+ "-" + ps_url);
            resultado.setExito("N");
            System.out.println(NOMBRE_SERVICIO + e.getMessage() + "-" + ps_url);

        }finally {

            // The Resultado is attached in finally, so every outcome of the try, success or any
            // caught error, reaches the caller.
            datosWSDL.setResultado(resultado);

            try{
                // Cerramos respuesta
                if (response != null){
                    response.close();
                }

                } catch (IOException ex) {
                    Logger.getLogger(Verificacion.class.getName()).log(Level.SEVERE, null, ex);
                }
            try{
                // Cerramos Cliente Http
                if (httpClient != null){
                    httpClient.close();
                }
            } catch (IOException ex) {

            }

        }

        // Contabilizar fallas
        if(url==null) {
            // Same tally as retornaDatosUrl: a null url counts toward opening the breaker and a
            // non-null one clears both counters.
            contadorFallas++;
            if (contadorFallas > limiteFallas) {
                setACTIVO(false);
            }
        }else{
            contadorFallas=0;
            contadorInactividad=0;
        }

        // Set after the tally so the returned URL matches how the call was counted: non-null only
        // on success.
        datosWSDL.setUrl(url);
        return datosWSDL;
    }


    /**
     * Runs one full check against the first argument, or the built-in URL when none is given, with
     * 5000 ms timeouts, then prints every field of the outcome.
     */
    public static void main(String[] args) {

        DatosWSDL datos = verificarURL( args.length > 0 ? args[0] : "http://servicios.example:5022/ConsumosCloudWS/ActualizacionDatosPersonaWS?wsdl",
                5000,5000);

        System.out.println(datos.getUrl());
        // Prints null unless the server answered 200 with a body.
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
        Verificacion.NOMBRE_SERVICIO = NOMBRE_SERVICIO;
    }

    public static long getTIMEOUT_CONNECT() {
        return TIMEOUT_CONNECT;
    }

    public static void setTIMEOUT_CONNECT(long TIMEOUT_CONNECT) {
        Verificacion.TIMEOUT_CONNECT = TIMEOUT_CONNECT;
    }

    public static long getTIMEOUT_READ() {
        return TIMEOUT_READ;
    }

    public static void setTIMEOUT_READ(long TIMEOUT_READ) {
        Verificacion.TIMEOUT_READ = TIMEOUT_READ;
    }

    public static int getContadorFallas() {
        return contadorFallas;
    }

    /**
     * Lets callers preset or clear the failure count; a value already above limiteFallas opens the
     * breaker on the next failure.
     */
    public static void setContadorFallas(int contadorFallas) {
        Verificacion.contadorFallas = contadorFallas;
    }

    public static int getContadorInactividad() {
        return contadorInactividad;
    }

    /**
     * Presetting this above limiteInactividad makes the next refused call reset the breaker.
     */
    public static void setContadorInactividad(int contadorInactividad) {
        Verificacion.contadorInactividad = contadorInactividad;
    }

    public static int getLimiteFallas() {
        return limiteFallas;
    }

    /**
     * Takes effect on the next failed check, since the comparison reads this field each time.
     */
    public static void setLimiteFallas(int limiteFallas) {
        Verificacion.limiteFallas = limiteFallas;
    }

    public static int getLimiteInactividad() {
        return limiteInactividad;
    }

    /**
     * The reset fires only once the refusal count is strictly greater than this value.
     */
    public static void setLimiteInactividad(int limiteInactividad) {
        Verificacion.limiteInactividad = limiteInactividad;
    }
}
