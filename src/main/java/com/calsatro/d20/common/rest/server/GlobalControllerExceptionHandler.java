/*
 * Turns exceptions thrown by Spring MVC controllers into HTTP replies, picked by Spring through
 * the @ExceptionHandler types. The four domain exceptions each get a 400 reply whose body is an
 * ErrorResponse holding the code "400" and the exception message. Anything else falls to the
 * general Exception handler, which logs the full stack trace.
 */
package com.calsatro.d20.common.rest.server;

import com.calsatro.d20.common.rest.exceptions.CreatureImageExcaption;
import com.calsatro.d20.common.rest.exceptions.CreatureNotFoundException;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.exceptions.UnsupportedFunctionalityException;
import com.calsatro.d20.common.rest.model.ErrorResponse;

import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
public class GlobalControllerExceptionHandler {

	/**
	 * The logger is named after the simple class name, so log configuration must refer to
	 * "GlobalControllerExceptionHandler" and not the fully qualified name.
	 */
	private static final Logger logger = Logger.getLogger(GlobalControllerExceptionHandler.class.getSimpleName());

	@ExceptionHandler(IncorrectJSONException.class)
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	public @ResponseBody
	ErrorResponse handlJSONException(Exception ex) {

		logger.info("Exception handled! " + ex.getMessage());
		// The code goes in as the string "400", not as a number, and the message is passed on even
		// when getMessage() returns null.
		return new ErrorResponse("400", ex.getMessage());
	}

	@ExceptionHandler(CreatureNotFoundException.class)
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	public @ResponseBody
	ErrorResponse handlCreatureException(Exception ex) {

		logger.info("Exception handled! " + ex.getMessage());
		return new ErrorResponse("400", ex.getMessage());
	}

	@ExceptionHandler(UnsupportedFunctionalityException.class)
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	public @ResponseBody
	ErrorResponse handleUnsupportedException(Exception ex) {

		logger.info("Exception handled! " + ex.getMessage());
		return new ErrorResponse("400", ex.getMessage());
	}

	@ExceptionHandler(CreatureImageExcaption.class)
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	public @ResponseBody
	ErrorResponse handleImageException(Exception ex) {

		logger.info("Exception handled! " + ex.getMessage());
		return new ErrorResponse("400", ex.getMessage());
	}

	/**
	 * Catch-all for any exception that no handler above matches more closely. Spring picks the
	 * closest exception type, not the method order. It replies 500 with a null body and logs the
	 * exception.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(value = HttpStatus.OK)
	public @ResponseBody
	ResponseEntity handleException(Exception ex) {

		// Unlike the domain handlers, this logs the whole exception with its stack trace at error
		// level, because the cause is unknown.
		logger.error("Unrecognized exception!", ex);
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
				.body(null);
	}

}
