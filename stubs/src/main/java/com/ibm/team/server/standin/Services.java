/* Stand-in of the platform: the host's part, which starts and serves the bundle as the platform server would. */
package com.ibm.team.server.standin;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.jfs.app.distributed.IValueSerializer;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import net.galbenia.ajax.service.internal.util.IJFAMProxyWhitelist;

/** The platform services the host creates and hands to the bundle. */
class Services {

    /** Outbound HTTP through one pooled client. */
    static class HttpClientService implements IHttpClientService {
        private final JazzHttpClient client = new JazzHttpClient();

        public HttpResponse send(HttpHost target, HttpRequest request) throws HttpException, IOException {
            return client.execute(target, request);
        }

        public void finalizeResponse(HttpResponse response) throws IOException {
            EntityUtils.consume(response.getEntity());
        }

        void close() {
            client.getConnectionManager().shutdown();
        }
    }

    /** The administrator's proxy whitelist: the URL prefixes of the setting proxy.whitelist. */
    static class ProxyWhitelist implements IJFAMProxyWhitelist {
        public String[] getProxyWhiteListUrls() {
            return Settings.list("proxy.whitelist").toArray(new String[0]);
        }

        public boolean isWhitelisted(String requestUrl) {
            for (String entry : getProxyWhiteListUrls()) {
                if (requestUrl.equals(entry) || (requestUrl.startsWith(entry)
                        && (entry.endsWith("/") || "/?#".indexOf(requestUrl.charAt(entry.length())) >= 0))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Shared values of a one-node cluster, held in memory as their serialized text. */
    static class DistributedDataService implements IDistributedDataService {
        private final Map<String, AtomicReference<String>> values = new ConcurrentHashMap<String, AtomicReference<String>>();

        /**
         * Cluster membership comes from the cluster setting only; the values below are still held
         * in this process alone and never reach another node.
         */
        public boolean isInCluster() {
            return Settings.flag("cluster");
        }

        public <T> IDistributedValue<T, DistributedOperationException> getValueHolder(String name, final IValueSerializer<T> serializer) {
            final AtomicReference<String> value = values.computeIfAbsent(name, k -> new AtomicReference<String>());
            return new IDistributedValue<T, DistributedOperationException>() {
                public T get() {
                    String text = value.get();
                    return text == null ? null : serializer.deserialize(text);
                }

                public boolean compareAndSet(T expect, T update) {
                    String expected = expect == null ? null : serializer.serialize(expect);
                    String current = value.get();
                    if (current == null ? expected != null : !current.equals(expected)) {
                        return false;
                    }
                    return value.compareAndSet(current, update == null ? null : serializer.serialize(update));
                }
            };
        }
    }

    /** Server-internal OAuth consumers with pre-authorized tokens, made on first use and kept while the host runs. */
    static class ImplicitKeyService implements IOAuthImplicitKeyService {
        private final Map<String, KeyAndSecret> consumers = new ConcurrentHashMap<String, KeyAndSecret>();

        /**
         * The userId is ignored: one consumer is made per consumer name for every user, and it is
         * held only in memory, so a restart gives new keys and secrets.
         */
        public KeyAndSecret getKeyAndSecret(String consumerName, String userId) {
            return consumers.computeIfAbsent(consumerName, name -> {
                KeyAndSecret consumer = new KeyAndSecret(UUID.randomUUID().toString(), OAuthStore.random());
                OAuthStore.INSTANCE.addImplicitConsumer(consumer.key, consumer.secret);
                return consumer;
            });
        }

        public String getAccessToken(String consumerKey, String userId) {
            return OAuthStore.INSTANCE.implicitToken(consumerKey, userId);
        }
    }

    /** This server and its team server, from the settings. */
    static class ServerDescription implements IServerDescriptionService {
        public String getJazzTeamServerURI() {
            return withSlash(Settings.get("jtsUrl", Settings.get("publicUrl")));
        }

        public String getJazzTeamServerDiscoveryService() {
            return Settings.get("discoveryServiceUrl");
        }

        public String getPublicUriRoot() {
            return withSlash(Settings.get("publicUrl"));
        }

        private static String withSlash(String uri) {
            return uri.endsWith("/") ? uri : uri + "/";
        }
    }

    /** Transactions of the in-memory repository: one at a time. */
    static class TransactionService implements ITransactionService {
        /**
         * The readOnly flag is ignored and no database transaction is opened; the synchronized
         * method only makes runnables run one at a time across the whole server.
         */
        public synchronized <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> runnable) throws TeamRepositoryException {
            return runnable.run();
        }
    }
}
