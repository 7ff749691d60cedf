// Stand-in, not part of the library: a local SOAP service in place of the remote ones that the mains call
// (ANT's WSCloudInfraccionesSegANT with replicarInfraccion, the RTV wsservicio.php with RecepcionVehiculo,
// ConsumosCloudWS's ActualizacionDatosPersonaWS). It serves a WSDL on GET ?wsdl and answers a POSTed
// envelope with <operationResponse> carrying back the fields the operation received.
// Start: java stubs/ServicioSoap.java [port]   (default 8089, bound to 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServicioSoap {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ServicioSoap::atender);
        server.start();
        System.out.println("ServicioSoap escuchando en http://127.0.0.1:" + port + "/");
    }

    private static void atender(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        if (ex.getRequestMethod().equals("GET")) {
            if (query != null && query.equalsIgnoreCase("wsdl")) {
                String path = ex.getRequestURI().getPath();
                responder(ex, 200, wsdl(path.substring(path.lastIndexOf('/') + 1),
                        "http://" + ex.getRequestHeaders().getFirst("Host") + path));
            } else {
                responder(ex, 404, "");
            }
        } else {
            String trama = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String respuesta = responderOperacion(trama);
            if (respuesta != null) {
                responder(ex, 200, respuesta);
            } else {
                responder(ex, 500, "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body><soapenv:Fault>"
                        + "<faultcode>soapenv:Client</faultcode><faultstring>Envelope sin operacion en Body</faultstring>"
                        + "</soapenv:Fault></soapenv:Body></soapenv:Envelope>");
            }
        }
    }

    // The envelope's first element inside Body is the operation; null when there is none.
    private static String responderOperacion(String trama) {
        Matcher env = Pattern.compile("<([\\w.-]+:)?Envelope\\b[^>]*>").matcher(trama);
        if (!env.find()) {
            return null;
        }
        String prefijo = env.group(1) == null ? "" : env.group(1);
        Matcher body = Pattern.compile("<" + Pattern.quote(prefijo) + "Body\\b[^>]*>").matcher(trama);
        if (!body.find(env.end())) {
            return null;
        }
        Matcher op = Pattern.compile("\\G\\s*<([\\w.-]+:)?([\\w.-]+)([^>]*?)(/?)>").matcher(trama);
        if (!op.find(body.end())) {
            return null;
        }
        String nombre = (op.group(1) == null ? "" : op.group(1)) + op.group(2);
        String campos = "";
        if (op.group(4).isEmpty()) {
            int fin = trama.indexOf("</" + nombre + ">", op.end());
            if (fin < 0) {
                return null;
            }
            campos = trama.substring(op.end(), fin);
        }
        return env.group() + "<" + prefijo + "Body><" + nombre + "Response" + op.group(3) + ">" + campos
                + "</" + nombre + "Response></" + prefijo + "Body></" + prefijo + "Envelope>";
    }

    private static String wsdl(String servicio, String direccion) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
                + " xmlns:tns=\"urn:" + servicio + "\" targetNamespace=\"urn:" + servicio + "\" name=\"" + servicio + "\">\n"
                + "  <portType name=\"" + servicio + "PortType\"/>\n"
                + "  <binding name=\"" + servicio + "Binding\" type=\"tns:" + servicio + "PortType\">\n"
                + "    <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n"
                + "  </binding>\n"
                + "  <service name=\"" + servicio + "\">\n"
                + "    <port name=\"" + servicio + "Port\" binding=\"tns:" + servicio + "Binding\">\n"
                + "      <soap:address location=\"" + direccion + "\"/>\n"
                + "    </port>\n"
                + "  </service>\n"
                + "</definitions>\n";
    }

    private static void responder(HttpExchange ex, int status, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
