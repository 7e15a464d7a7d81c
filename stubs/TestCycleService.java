// Stand-in for the test-cycle status service: java stubs/TestCycleService.java <keystore> <storepass>
// serves POST /api/testcases/updateauttaskrunstatus/ over https on 127.0.0.1:443 and keeps the latest status of each task run.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TestCycleService {

	private static final Pattern TASK_RUN_ID = Pattern.compile("\"taskrunid\"\\s*:\\s*(\\d+)");
	private static final Pattern STATUS = Pattern.compile("\"status\"\\s*:\\s*\"([^\"]*)\"");
	private static final Map<String, String> STATUSES = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		char[] storePassword = args[1].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, storePassword);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, storePassword);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/api/testcases/updateauttaskrunstatus/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher taskRunId = TASK_RUN_ID.matcher(body);
			Matcher status = STATUS.matcher(body);
			int code;
			String answer;
			if (!"POST".equals(exchange.getRequestMethod())) {
				code = 405;
				answer = "{\"error\":\"POST only\"}";
			} else if (taskRunId.find() && status.find()) {
				String id = taskRunId.group(1);
				STATUSES.put(id, status.group(1));
				System.out.println("task run " + id + ": " + STATUSES.get(id));
				code = 200;
				answer = "{\"taskrunid\":" + id + ",\"status\":\"" + STATUSES.get(id) + "\"}";
			} else {
				code = 400;
				answer = "{\"error\":\"taskrunid and status are needed\"}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("Test-cycle status stand-in on https://127.0.0.1:443");
	}
}
