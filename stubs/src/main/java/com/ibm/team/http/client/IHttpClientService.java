/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.team.http.client;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/** The platform's outbound HTTP client service. */
public interface IHttpClientService {
    /** Executes the request; the entity of the answer is still streaming. */
    HttpResponse send(HttpHost target, HttpRequest request) throws HttpException, IOException;

    /** Consumes the entity and releases the connection. */
    void finalizeResponse(HttpResponse response) throws IOException;
}
