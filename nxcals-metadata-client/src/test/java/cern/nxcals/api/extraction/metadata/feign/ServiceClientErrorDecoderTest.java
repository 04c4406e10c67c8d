/*
 * Checks how the Feign error decoder maps HTTP error statuses to exceptions. It feeds hand-built
 * responses with a fixed reason phrase and a chosen status and body.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.exceptions.FatalDataConflictRuntimeException;
import cern.nxcals.api.exceptions.UnauthorizedException;

import feign.Request;
import feign.Response;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ServiceClientErrorDecoderTest {
    private final FeignBuilderProvider.ServiceClientErrorDecoder decoder = new FeignBuilderProvider.ServiceClientErrorDecoder();

    /**
     * The response needs an attached request, so a bare GET with no body is added. The method key
     * Client#call() is the text the decoder puts into its messages.
     */
    private Exception decode(int status, String body) {
        Response response = Response.builder().status(status).reason("reason").headers(Map.of())
                .request(Request.create(Request.HttpMethod.GET, "http://localhost/x", Map.of(), null,
                        StandardCharsets.UTF_8, null))
                .body(body, StandardCharsets.UTF_8).build();
        return decoder.decode("Client#call()", response);
    }

    @Test
    void statusesMapToExceptions() {
        assertThat(decode(400, "bad condition")).isExactlyInstanceOf(IllegalArgumentException.class)
                .hasMessage("bad condition");
        // For 401 the message names the method but leaves out the body. For 409 the body appears
        // as the reason. Any other status, such as 503, gets a plain RuntimeException holding the
        // reason phrase, the body and the status.
        assertThat(decode(401, "secret")).isInstanceOf(UnauthorizedException.class)
                .hasMessageContaining("method=Client#call()").hasMessageNotContaining("secret");
        assertThat(decode(409, "exists")).isInstanceOf(FatalDataConflictRuntimeException.class)
                .hasMessageContaining("reason=exists, status=409");
        assertThat(decode(503, "down")).isExactlyInstanceOf(RuntimeException.class)
                .hasMessageContaining("reason=reason, body=down, status=503");
    }
}
