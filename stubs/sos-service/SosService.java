// Stand-in for the group SOS service (https://sos-service.example/api), which cannot be had here.
// GET /api/group/{code}/sos answers {"items":[…]}: the JSON array kept in the file DATA_DIR/{code}
// (the code decoded), or an empty list for a group with no file. Any other path: 404.
// Start: java stubs/sos-service/SosService.java PORT DATA_DIR
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SosService {
  private static final Pattern SOS = Pattern.compile("/api/group/([^/]+)/sos");

  public static void main(String[] args) throws Exception {
    Path data = Path.of(args[1]);
    int port = Integer.parseInt(args[0]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      Matcher sos = SOS.matcher(exchange.getRequestURI().getRawPath());
      if (!sos.matches()) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      Path file = data.resolve(URLDecoder.decode(sos.group(1), StandardCharsets.UTF_8));
      String items = Files.isRegularFile(file) ? Files.readString(file).trim() : "[]";
      byte[] body = ("{\"items\":" + items + "}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.out.println("SOS stand-in on http://127.0.0.1:" + port + "/api, groups in " + data);
  }
}
