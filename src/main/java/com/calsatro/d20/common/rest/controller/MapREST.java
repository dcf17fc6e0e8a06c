/*
 * Answers GET requests on /mapBGURL/ with the URL string of the current map, reached through the
 * injected AbstractApp, and returns it as the raw response body. setAbstractApp must run before
 * any request arrives.
 */
package com.calsatro.d20.common.rest.controller;

import com.calsatro.d20.common.AbstractApp;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Client side of communications should handle exceptions and transform them
 * to some error message;
 * */


@Controller
@EnableWebMvc
public class MapREST {

	private static final Logger logger = Logger.getLogger(CreatureREST.class);
	
	private AbstractApp abstractApp;
	
	public void setAbstractApp(AbstractApp abstractApp) {
		this.abstractApp = abstractApp;
	}
	

	//#_____ Map REQUESTS_____#
	
	@RequestMapping( value = "/mapBGURL/", method = RequestMethod.GET)
	public @ResponseBody String findByUIN(){
		// Each call walks the chain anew, so it returns the URL of whichever map the view holds at
		// request time.
		return abstractApp.accessMapView().accessMap().peekURL();
	}
}
