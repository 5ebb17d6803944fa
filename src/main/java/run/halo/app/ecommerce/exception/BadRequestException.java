package run.halo.app.ecommerce.exception;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Answered with 400 and the message; detailCode and args name the problem detail.
 */
public class BadRequestException extends ResponseStatusException {

    public BadRequestException(String detailCode, Object @Nullable [] args, String message) {
        super(HttpStatus.BAD_REQUEST, message, null, detailCode, args);
    }
}
