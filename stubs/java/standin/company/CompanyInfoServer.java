// Stand-in for the company-info download server (GET /neutralapp/companyinfo?code=C), which can't
// be had: answers with a zip, made on request, of the files in <dir>/C/ (companyinfo.txt and the
// three PNGs, at the zip root), and 404 for a code it has no folder for. <dir> is setting
// companyinfo.dir (default stubs/companyinfo). Listens on loopback only.
// Run: java standin.company.CompanyInfoServer [port] (default 8089).
package standin.company;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompanyInfoServer {
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		int port = new CompanyInfoServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("company-info server on http://127.0.0.1:" + port + "/neutralapp/companyinfo?code=...");
	}

	/** Starts serving on the port (0: any free one); returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/neutralapp/companyinfo", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] zip = zip(code(ex));
				if (zip == null) {
					ex.sendResponseHeaders(404, -1);
				} else {
					ex.getResponseHeaders().set("Content-Type", "application/zip");
					ex.sendResponseHeaders(200, zip.length);
					OutputStream out = ex.getResponseBody();
					out.write(zip);
					out.close();
				}
				ex.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private static String code(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		if (!"GET".equals(ex.getRequestMethod()) || !"/neutralapp/companyinfo".equals(ex.getRequestURI().getPath()) || query == null)
			return null;
		for (String pair : query.split("&"))
			if (pair.startsWith("code="))
				return URLDecoder.decode(pair.substring(5), "UTF-8");
		return null;
	}

	/** The zip of the code's folder, or null when there is none. */
	private static byte[] zip(String code) throws IOException {
		File dir = new File(System.getProperty("companyinfo.dir", "stubs/companyinfo"), code == null ? "" : code);
		File[] files = dir.listFiles();
		if (code == null || !code.matches("[\\w-]+") || files == null)
			return null;
		Arrays.sort(files);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(buf);
		for (File f : files) {
			if (!f.isFile())
				continue;
			zip.putNextEntry(new ZipEntry(f.getName()));
			zip.write(Files.readAllBytes(f.toPath()));
			zip.closeEntry();
		}
		zip.close();
		return buf.toByteArray();
	}
}
