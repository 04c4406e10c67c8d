/*
 * Configures Feign builders for the metadata service clients. Each call to get creates a fresh
 * builder, but it reuses the same timeout options and error decoder held by the singleton.
 * Encoding and decoding use Jackson with the global object mapper. Failed responses go through
 * ServiceClientErrorDecoder, which turns status codes into specific exceptions. A 404 reply
 * instead goes to the decoder and becomes an empty value of the method's return type.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.exceptions.FatalDataConflictRuntimeException;
import cern.nxcals.api.exceptions.UnauthorizedException;
import cern.nxcals.api.extraction.metadata.security.PropertiesKeys;
import cern.nxcals.common.utils.ConfigHolder;
import cern.nxcals.common.utils.GlobalObjectMapperProvider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import feign.Feign;
import feign.Request;
import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produce a single builder for use with any feign client (e.g. {@link EntitySchemaClient}
 */
public enum FeignBuilderProvider implements Supplier<Feign.Builder> {
    /**
     * Enum singleton. The options and the error decoder are built once, when the class
     * initialises, so configuration read by createOptions stays fixed after that.
     */
    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(FeignBuilderProvider.class);
    
    private final ServiceClientErrorDecoder serviceClientErrorDecoder = new ServiceClientErrorDecoder();
    private final Request.Options options = createOptions();

    @Override
    public Feign.Builder get() {
        // decode404 makes Feign send 404 responses to the decoder instead of the error decoder,
        // and JacksonDecoderBackport then maps them to empty values.
        return Feign.builder()
                .options(options)
                .encoder(new JacksonEncoder(GlobalObjectMapperProvider.get()))
                .decoder(new JacksonDecoderBackport(GlobalObjectMapperProvider.get()))
                .errorDecoder(serviceClientErrorDecoder)
                .decode404(); //this will make the returned object handle this as method-return-type-specific response.
    }

    /**
     * Timeouts come from configuration in milliseconds, with defaults of 10 seconds to connect and
     * 60 seconds to read. The final true tells the client to follow redirects.
     */
    private Request.Options createOptions() {
        return new Request.Options(
                ConfigHolder.getInt(PropertiesKeys.SERVICE_CONNECT_TIMEOUT_CONFIG.getPathInProperties(), 10_000),
                TimeUnit.MILLISECONDS, 
                ConfigHolder.getInt(PropertiesKeys.SERVICE_READ_TIMEOUT_CONFIG.getPathInProperties(), 60_000),
                TimeUnit.MILLISECONDS,
                true);
    }

    @VisibleForTesting
    static class ServiceClientErrorDecoder implements ErrorDecoder {
        /**
         * Reads the whole body so it can go into exception messages. A missing body gives an empty
         * string, and a read failure is logged and replaced by a short note, so building the
         * exception never throws.
         */
        private static String getBody(String methodKey, Response response) {
            if (response.body() == null) {
                return "";
            }

            try (Reader reader = response.body().asReader()) {
                return IOUtils.toString(reader);
            } catch (IOException exception) {
                log.warn("Cannot read response body for {}", methodKey, exception);
                return "Cannot read response body for " + methodKey;
            }
        }

        @Override
        public Exception decode(String methodKey, Response response) {
            String body = getBody(methodKey, response);
            // Only 400, 401 and 409 get their own exception types. For example, a 500 with body
            // "x" becomes a RuntimeException whose message holds the method key, reason, body and
            // status. The 401 message leaves the body out.
            switch (response.status()) {
                case 400:
                    return new IllegalArgumentException(body);
                case 401:
                    return new UnauthorizedException(
                            String.format("Unauthorized call to remote service for method=%s, status=%s", methodKey, response.status()));
                case 409:
                    return new FatalDataConflictRuntimeException(String.format(
                            "Conflict detected for method=%s, reason=%s, status=%s", methodKey, body, response.status()));
                default:
                    return genericException(methodKey, response, body);
            }
        }

        private Exception genericException(String methodKey, Response response, String body) {
            return new RuntimeException(String.format(
                    "Unsuccessful call to remote service for method=%s, reason=%s, body=%s, status=%s", methodKey, response.reason(), body, response.status()));
        }
    }

    /**
     * Extends JacksonDecoder so that a 404 yields Util.emptyValueOf(type) instead of parsing the
     * error body. That gives an empty collection for a Set or List return type and null for a
     * plain object.
     */
    private static class JacksonDecoderBackport extends JacksonDecoder {

        public JacksonDecoderBackport(ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public Object decode(Response response, Type type) throws IOException {
            if (response.status() == 404) {
                return Util.emptyValueOf(type);
            } else {
                return super.decode(response, type);
            }
        }

    }
}
