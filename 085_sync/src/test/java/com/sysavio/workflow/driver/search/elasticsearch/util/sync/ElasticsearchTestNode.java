package com.sysavio.workflow.driver.search.elasticsearch.util.sync;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.ssl.SslHandler;

import org.elasticsearch.Version;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.util.PageCacheRecycler;
import org.elasticsearch.env.Environment;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.Netty4Plugin;
import org.elasticsearch.transport.Transport;
import org.elasticsearch.xpack.core.XPackSettings;
import org.elasticsearch.xpack.core.security.transport.netty4.SecurityNetty4Transport;
import org.elasticsearch.xpack.core.ssl.SSLConfiguration;
import org.elasticsearch.xpack.core.ssl.SSLService;

/**
 * A single-node Elasticsearch cluster "cms-es-application" in this JVM, with the painless scripts
 * of the index updates, and with a plain transport or
 * with the TLS transport that the geo-sync tools' X-Pack clients speak, which takes the plain transport
 * of the engine's search client on the same port too. The TLS node and those
 * clients use the certificates under the tools' certificate folder; they are made there with
 * openssl when missing. Run as a program it starts one node: port, then "tls" for the TLS transport.
 */
public class ElasticsearchTestNode {
	public static final String CLUSTER_NAME = "cms-es-application";
	private static final File CERTS = new File("/usr/share/elasticsearch/config/certs");
	private static final String TLS_TRANSPORT = "security4";

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args.length > 1 && "tls".equals(args[1]));
		Thread.currentThread().join();
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static Node start(int port, boolean tls) throws Exception {
		Settings.Builder settings = Settings.builder().put("path.home", Files.createTempDirectory("es").toString())
				.put("cluster.name", CLUSTER_NAME).put("discovery.type", "single-node").put("http.enabled", false)
				.put("network.host", "127.0.0.1").put("transport.tcp.port", port).put("transport.type", "netty4");
		List<Class<? extends Plugin>> plugins = Arrays.asList(Netty4Plugin.class, PainlessPlugin.class);
		if (tls) {
			makeCertificates();
			settings.put("transport.type", TLS_TRANSPORT).put("xpack.security.transport.ssl.enabled", true)
					.put("xpack.ssl.key", new File(CERTS, "tls.key").getPath())
					.put("xpack.ssl.certificate", new File(CERTS, "tls.crt").getPath())
					.put("xpack.ssl.certificate_authorities", new File(CERTS, "ca.crt").getPath());
			plugins = Arrays.asList(Netty4Plugin.class, PainlessPlugin.class, TlsTransportPlugin.class);
		}
		Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings.build(), null), plugins, true) {
			@Override
			protected void registerDerivedNodeNameWithLogger(String nodeName) {
				// the log pattern's node name can be set once a JVM, and several nodes run in one
			}
		};
		node.start();
		node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
		return node;
	}

	/**
	 * One CA signs one key pair, which the nodes and both client roles (local and "remote.") use.
	 */
	private static synchronized void makeCertificates() throws Exception {
		if (new File(CERTS, "remote.ca.crt").exists()) {
			return;
		}
		CERTS.mkdirs();
		String dir = CERTS.getPath() + "/";
		openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", dir + "ca.key", "-out", dir + "ca.crt",
				"-days", "3650", "-subj", "/CN=cms-es-ca");
		openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", dir + "tls.key", "-out", dir + "tls.csr", "-subj", "/CN=cms-es");
		openssl("x509", "-req", "-in", dir + "tls.csr", "-CA", dir + "ca.crt", "-CAkey", dir + "ca.key", "-CAcreateserial",
				"-out", dir + "tls.crt", "-days", "3650");
		for (String name : new String[] { "tls.key", "tls.crt", "ca.crt" }) {
			Files.copy(new File(CERTS, name).toPath(), new File(CERTS, "remote." + name).toPath());
		}
	}

	private static void openssl(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "openssl";
		System.arraycopy(args, 0, command, 1, args.length);
		if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0) {
			throw new IOException("openssl failed: " + Arrays.toString(command));
		}
	}

	/**
	 * Gives the node the X-Pack TLS transport, as the security module of a full distribution does.
	 */
	public static class TlsTransportPlugin extends Plugin implements NetworkPlugin {
		private final Settings settings;

		public TlsTransportPlugin(Settings settings) {
			this.settings = settings;
		}

		@Override
		public List<Setting<?>> getSettings() {
			return XPackSettings.getAllSettings();
		}

		@Override
		public Map<String, Supplier<Transport>> getTransports(Settings settings, ThreadPool threadPool,
				PageCacheRecycler pageCacheRecycler, CircuitBreakerService circuitBreakerService,
				NamedWriteableRegistry namedWriteableRegistry, NetworkService networkService) {
			SSLService ssl = new SSLService(settings, new Environment(this.settings, null));
			return Collections.singletonMap(TLS_TRANSPORT, () -> new SecurityNetty4Transport(settings, Version.CURRENT,
					threadPool, networkService, pageCacheRecycler, namedWriteableRegistry, circuitBreakerService, ssl) {
				@Override
				protected ServerChannelInitializer getSslChannelInitializer(String name, SSLConfiguration configuration) {
					ServerChannelInitializer tls = super.getSslChannelInitializer(name, configuration);
					return new ServerChannelInitializer(name) {
						@Override
						protected void initChannel(Channel channel) {
							channel.pipeline().addLast(tls);
							channel.pipeline().addFirst(new PlainOrTls());
						}
					};
				}
			});
		}
	}

	/**
	 * Lets a connection that opens with a TLS record through the TLS handler, and one that opens with
	 * the plain transport's header, as the search client of the engine and of the sync sends, past it.
	 */
	private static class PlainOrTls extends ByteToMessageDecoder {
		private static final byte TLS_HANDSHAKE = 0x16;

		@Override
		protected void decode(ChannelHandlerContext context, ByteBuf in, List<Object> out) {
			if (in.getByte(in.readerIndex()) != TLS_HANDSHAKE) {
				context.pipeline().remove(SslHandler.class);
			}
			context.pipeline().remove(this);
		}
	}
}
