/*
 * Turns every error into problem JSON (RFC 9457) with "detail" (the message) and "code" (the
 * CodigoError name); the status follows the exception's class. It is global on purpose: filters
 * such as FiltroEdicionLocal resolve their errors through it with no handler.
 */
package com.welvitia.common.exception;

import jakarta.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.method.annotation.HandlerMethodValidationException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/** Respuestas de error de toda la API. */
@RestControllerAdvice
public class ManejadorErrores extends ResponseEntityExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ManejadorErrores.class);

    /**
     * Every ErrorApi subclass ends here: the status comes from its estado(), the code and the
     * message straight from the exception, so that message must be fit for the end user.
     */
    @ExceptionHandler(ErrorApi.class)
    public ResponseEntity<ProblemDetail> errorApi(ErrorApi ex) {
        ResponseEntity.BodyBuilder respuesta = ResponseEntity.status(ex.estado());
        // Only the 429 error carries a wait; for example segundos 30 adds the header Retry-After:
        // 30 next to the problem body.
        if (ex instanceof DemasiadasSolicitudesException demasiadas) {
            respuesta.header(HttpHeaders.RETRY_AFTER, String.valueOf(demasiadas.getSegundos()));
        }
        return respuesta.body(problema(ex.estado(), ex.getCodigo(), ex.getMessage()));
    }

    /**
     * Spring Security's denials get a fixed message, so the exception's own text never reaches the
     * client.
     */
    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<ProblemDetail> accesoDenegado(AccessDeniedException ex) {
        return responder(HttpStatus.FORBIDDEN, CodigoError.SIN_PERMISO,
                "No tienes permiso para hacer esto.");
    }

    /**
     * Same pattern for failed or missing authentication, answered 401 with a fixed message.
     */
    @ExceptionHandler(AuthenticationException.class)
    public ResponseEntity<ProblemDetail> noAutenticado(AuthenticationException ex) {
        return responder(HttpStatus.UNAUTHORIZED, CodigoError.NO_AUTENTICADO,
                "Inicia sesión para continuar.");
    }

    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<ProblemDetail> restriccion(ConstraintViolationException ex) {
        // Only one violation is reported; they come as a Set, so when several fail, which message
        // is picked is not fixed.
        String detalle = ex.getConstraintViolations().stream().findFirst()
                .map(v -> v.getMessage()).orElse("Datos inválidos.");
        return responder(HttpStatus.BAD_REQUEST, CodigoError.VALIDACION, detalle);
    }

    /**
     * Raised when a save finds a version other than the one loaded, meaning another request
     * changed the row first; answered 409.
     */
    @ExceptionHandler(ObjectOptimisticLockingFailureException.class)
    public ResponseEntity<ProblemDetail> concurrencia(ObjectOptimisticLockingFailureException ex) {
        return responder(HttpStatus.CONFLICT, CodigoError.CONFLICTO_CONCURRENCIA,
                "Otra persona modificó este registro mientras lo editabas. Recarga e inténtalo de nuevo.");
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ProblemDetail> inesperado(Exception ex) {
        // The full stack trace goes only to the log; the client gets a generic 500 text.
        log.error("Error no controlado", ex);
        return responder(HttpStatus.INTERNAL_SERVER_ERROR, CodigoError.SOLICITUD_INVALIDA,
                "Ocurrió un error inesperado. Inténtalo de nuevo.");
    }

    @Override
    protected ResponseEntity<Object> handleMethodArgumentNotValid(MethodArgumentNotValidException ex,
            HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        // Body validation reports only the first field error as field: message, e.g. telefono: El
        // teléfono debe ser...; with only object-level errors the generic text is used.
        FieldError campo = ex.getBindingResult().getFieldError();
        String detalle = campo != null ? campo.getField() + ": " + campo.getDefaultMessage()
                : "Datos inválidos.";
        return ResponseEntity.badRequest().body(problema(HttpStatus.BAD_REQUEST, CodigoError.VALIDACION, detalle));
    }

    @Override
    protected ResponseEntity<Object> handleHandlerMethodValidationException(
            HandlerMethodValidationException ex, HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        // Validation of handler parameters, such as constrained query or path values, reports the
        // first error's default message.
        String detalle = ex.getAllErrors().stream().findFirst()
                .map(e -> e.getDefaultMessage()).orElse("Datos inválidos.");
        return ResponseEntity.badRequest().body(problema(HttpStatus.BAD_REQUEST, CodigoError.VALIDACION, detalle));
    }

    /** Los errores propios de Spring MVC llevan también su código. */
    @Override
    protected ResponseEntity<Object> handleExceptionInternal(Exception ex, Object body, HttpHeaders headers,
            HttpStatusCode statusCode, WebRequest request) {
        ResponseEntity<Object> respuesta = super.handleExceptionInternal(ex, body, headers, statusCode, request);
        // super builds the ProblemDetail for Spring MVC's own errors; a body whose properties map
        // is still null has no code yet, so one is added: 404 gives RECURSO_NO_ENCONTRADO and any
        // other status, e.g. 405, gives SOLICITUD_INVALIDA.
        if (respuesta != null && respuesta.getBody() instanceof ProblemDetail problema
                && problema.getProperties() == null) {
            problema.setProperty("code", statusCode.value() == 404
                    ? CodigoError.RECURSO_NO_ENCONTRADO.name() : CodigoError.SOLICITUD_INVALIDA.name());
        }
        return respuesta;
    }

    /**
     * Shared by the fixed-message handlers, so the status line and the problem body always carry
     * the same status.
     */
    private static ResponseEntity<ProblemDetail> responder(HttpStatus estado, CodigoError codigo, String detalle) {
        return ResponseEntity.status(estado).body(problema(estado, codigo, detalle));
    }

    static ProblemDetail problema(HttpStatusCode estado, CodigoError codigo, String detalle) {
        // forStatusAndDetail fills status, the status's reason phrase as title, and detail;
        // Jackson writes the added property as a top-level code field holding the CodigoError
        // name.
        ProblemDetail problema = ProblemDetail.forStatusAndDetail(estado, detalle);
        problema.setProperty("code", codigo.name());
        return problema;
    }
}
