/*
 * Exercises the URL checks and SOAP calls of Verificacion, VerificacionWsdl, VerificacionOld and
 * Consumos against a local HttpServer started fresh for every test. The fields status, respuesta
 * and demora decide what that peer answers, and its handler records the method, headers, body and
 * number of requests, so a test can assert both on the returned DatosWSDL and on what was actually
 * sent. Those classes keep static switches and failure and inactivity counters, so restaurar puts
 * each switch and counter the tests change back to fixed values after every test.
 */
package jalnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jalnovel.beans.DatosWSDL;
import jalnovel.util.Consumos;
import jalnovel.util.Verificacion;
import jalnovel.util.VerificacionOld;
import jalnovel.util.VerificacionWsdl;

public class BackendTest {

    /**
     * Written by the handler on the server's thread and read by the test once the call under test
     * has returned.
     */
    private HttpServer peer;
    private String url;
    // what the peer answers, and what it last saw
    private int status = 200;
    private String respuesta = "<ok/>";
    /**
     * Milliseconds the handler sleeps before answering; 0 answers at once.
     */
    private int demora;
    /**
     * Counts every request that reached the peer, which lets tests prove that a call made no
     * request at all.
     */
    private int peticiones;
    private String metodo;
    private Headers cabeceras;
    private String cuerpo;

    @Before
    public void iniciarPeer() throws Exception {
        // Port 0 lets the system pick a free loopback port, so tests do not depend on a fixed port
        // being available.
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, including the /ws/Servicio path in url.
        peer.createContext("/", ex -> {
            peticiones++;
            metodo = ex.getRequestMethod();
            cabeceras = ex.getRequestHeaders();
            // The body is read completely before answering, so cuerpo holds the whole envelope the
            // caller sent.
            cuerpo = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            try {
                Thread.sleep(demora);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, only without the rest of the
                // delay.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
            // The exact length is declared, so the response is sent with a Content-Length and not
            // chunked.
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        peer.start();
        // The path contains "Servicio" so that urlNulaMalFormadaOSinServicio can insert a space
        // into it with replace.
        url = "http://127.0.0.1:" + peer.getAddress().getPort() + "/ws/Servicio?wsdl";
    }

    @After
    public void restaurar() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        peer.stop(0);
        Verificacion.setValidarConectividad(false);
        Verificacion.setVerificarURL(true);
        Verificacion.setACTIVO(true);
        Verificacion.setContadorFallas(0);
        Verificacion.setContadorInactividad(0);
        VerificacionWsdl.setValidarConectividad(false);
        VerificacionWsdl.setACTIVO(true);
        VerificacionWsdl.setContadorFallas(0);
        VerificacionWsdl.setContadorInactividad(0);
        Consumos.setContadorFallas(0);
        Consumos.setContadorInactividad(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- one test a job ----

    @Test
    public void verificacionVerificarURL() {
        DatosWSDL datos = Verificacion.verificarURL(url, 1000, 1000);
        assertEquals("S", datos.getResultado().getExito());
        assertEquals("<ok/>", datos.getContenido());
        assertEquals(url, datos.getUrl().toString());

        // A non-2xx answer yields "N" with the HTTP status itself as the error code.
        status = 404;
        datos = Verificacion.verificarURL(url, 1000, 1000);
        assertEquals("N", datos.getResultado().getExito());
        assertEquals("404", datos.getResultado().getCodError());
    }

    @Test
    public void verificacionRetornaDatosUrl() {
        assertEquals("<ok/>", Verificacion.retornaDatosUrl(url, 1000, 1000));
        status = 404;
        assertNull(Verificacion.retornaDatosUrl(url, 1000, 1000));
    }

    @Test
    public void verificacionWsdlPostsEnvelope() {
        // The asserts below show this call POSTs a SOAP body of its own (with a fixed province
        // field) rather than fetching the WSDL.
        DatosWSDL datos = VerificacionWsdl.verificarURL(url, 1000, 1000);
        assertEquals("POST", metodo);
        assertEquals("text/xml;charset=UTF-8", cabeceras.getFirst("Content-Type"));
        assertTrue(cuerpo.contains("<Cliente_Provincia>MANABÍ</Cliente_Provincia>"));
        assertEquals("<ok/>", datos.getContenido());
        assertNotNull(datos.getUrl());
        assertEquals(0, VerificacionWsdl.getContadorFallas());

        status = 500;
        // A 500 gives null and adds one to the failure counter.
        assertNull(VerificacionWsdl.retornaDatosUrl(url, 1000, 1000));
        assertEquals(1, VerificacionWsdl.getContadorFallas());

        assertNull(VerificacionWsdl.retornaDatosUrl(null, 1000, 1000));
        VerificacionWsdl.setValidarConectividad(true);
        VerificacionWsdl.setACTIVO(false);
        // With the connectivity check on and the service marked inactive, the call returns null
        // without a request, so peticiones stays at the two calls made earlier (the null URL sent
        // none either).
        assertNull(VerificacionWsdl.retornaDatosUrl(url, 1000, 1000));
        assertEquals(2, peticiones);
    }

    @Test
    public void verificacionOld() {
        DatosWSDL datos = VerificacionOld.verificarURL(url, 1000, 1000);
        assertNotNull(datos.getUrl());
        assertEquals("S", datos.getResultado().getExito());

        status = 500;
        // Unlike Verificacion, a 500 here is reported as WC0011, not as the status code.
        assertEquals("WC0011", VerificacionOld.verificarURL(url, 1000, 1000).getResultado().getCodError());
    }

    @Test
    public void consumosConsumirSoap() {
        String trama = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><op>Año</op></soapenv:Body></soapenv:Envelope>";
        // Two SOAPAction values are given, but the assert below expects only the first to be sent.
        Map<String, List<String>> cab = Collections.singletonMap("SOAPAction", Arrays.asList("urn:op", "urn:otra"));
        DatosWSDL datos = Consumos.consumirSoap(url, trama, cab, 1000, 1000);
        assertEquals(trama, cuerpo);
        assertEquals(Collections.singletonList("urn:op"), cabeceras.get("SOAPAction"));
        assertEquals("<ok/>", datos.getContenido());
        assertNotNull(datos.getUrl());
        assertEquals(0, Consumos.getContadorFallas());

        status = 500;
        datos = Consumos.consumirSoap(url, trama, null, 1000, 1000);
        assertEquals("N", datos.getResultado().getExito());
        assertEquals("500", datos.getResultado().getCodError());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void urlNulaMalFormadaOSinServicio() throws Exception {
        DatosWSDL datos = Verificacion.verificarURL(null, 1000, 1000);
        assertEquals("-1", datos.getResultado().getCodError());
        assertEquals("Favor ingrese URL destino", datos.getResultado().getMensaje());

        // A string that does not parse as a URL gives WC0001.
        assertEquals("WC0001", Verificacion.verificarURL("notaurl", 1000, 1000).getResultado().getCodError());

        String conEspacio = url.replace("Servicio", "Servicio Uno");
        // The same URL with a space is WC0006 for Verificacion but WC0001 for VerificacionWsdl and
        // Consumos.
        assertEquals("WC0006", Verificacion.verificarURL(conEspacio, 1000, 1000).getResultado().getCodError());
        assertNull(Verificacion.retornaDatosUrl(conEspacio, 1000, 1000));
        assertNull(VerificacionWsdl.retornaDatosUrl(conEspacio, 1000, 1000));
        assertEquals("WC0001", VerificacionWsdl.verificarURL(conEspacio, 1000, 1000).getResultado().getCodError());
        assertEquals("WC0001", Consumos.consumirSoap(conEspacio, "<x/>", null, 1000, 1000).getResultado().getCodError());

        int libre;
        // Binding and closing a socket yields a port with no listener, so the connection is
        // refused and verificarURL reports WC0005 with no URL set.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            libre = s.getLocalPort();
        }
        datos = Verificacion.verificarURL("http://127.0.0.1:" + libre + "/ws?wsdl", 1000, 1000);
        assertEquals("WC0005", datos.getResultado().getCodError());
        assertNull(datos.getUrl());
    }

    @Test
    public void seUsanLosTiemposDelLlamador() {
        // The peer waits 600 ms, longer than the 200 ms timeouts passed in, so each call must give
        // up; the other tests pass 1000 ms, which the peer always meets.
        demora = 600;
        assertNull(Verificacion.retornaDatosUrl(url, 200, 200));
        assertNull(VerificacionWsdl.retornaDatosUrl(url, 200, 200));
        assertEquals("WC0005", VerificacionWsdl.verificarURL(url, 200, 200).getResultado().getCodError());
    }

    @Test
    public void sinVerificarURLSoloSeValidaFormato() {
        Verificacion.setVerificarURL(false);
        DatosWSDL datos = Verificacion.verificarURL(url, 1000, 1000);
        assertEquals("S", datos.getResultado().getExito());
        assertNotNull(datos.getUrl());
        // With the URL check off, a bad format gives "-1" instead of WC0001, and no request is
        // made.
        assertEquals("-1", Verificacion.verificarURL("notaurl", 1000, 1000).getResultado().getCodError());
        assertEquals(0, peticiones);
    }

    @Test
    public void servicioInactivoTrasFallasYActivoTrasInactividad() {
        Verificacion.setValidarConectividad(true);
        // The loops run limit + 1 times; with a failure limit of 3, four bad calls each return
        // WC0001 and leave the service inactive.
        for (int i = 0; i <= Verificacion.getLimiteFallas(); i++) {
            assertEquals("WC0001", Verificacion.verificarURL("notaurl", 1000, 1000).getResultado().getCodError());
        }
        for (int i = 0; i <= Verificacion.getLimiteInactividad(); i++) {
            // While inactive, every call gets WC0010 without contacting the peer, limit + 1 times
            // in all, after which the next call goes through and is the only request counted.
            assertEquals("WC0010", Verificacion.verificarURL(url, 1000, 1000).getResultado().getCodError());
        }
        assertEquals(0, peticiones);
        assertEquals("S", Verificacion.verificarURL(url, 1000, 1000).getResultado().getExito());
        assertEquals(1, peticiones);
    }
}
