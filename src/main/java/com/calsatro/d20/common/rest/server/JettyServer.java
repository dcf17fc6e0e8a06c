/*
 * Starts an embedded Jetty server that serves the campaign's resource files and a Spring MVC
 * dispatcher, trying one port after another until one starts. The constructor runs the port loop.
 * startJetty builds the handler chain, creates the Spring web context as a child of the app's
 * context, starts the server, and then hands the app instance to the controller, service and
 * mapper beans. That hand-off must come after server.start(), because the web context is loaded as
 * the servlet context starts. The chosen port is written back to the app.
 */
package com.calsatro.d20.common.rest.server;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.rest.controller.CreatureREST;
import com.calsatro.d20.common.rest.controller.FeatureREST;
import com.calsatro.d20.common.rest.controller.MapREST;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;
import com.calsatro.d20.common.rest.mapping.mappers.api.RequiresApp;
import com.calsatro.d20.common.rest.service.AdditionalDataService;
import com.calsatro.d20.common.rest.service.CreatureService;
import com.calsatro.d20.common.rest.service.GameLogService;
import com.calsatro.d20.common.rest.service.ImageService;

import java.io.IOException;
import java.util.Map;

import javax.servlet.MultipartConfigElement;

import org.apache.log4j.Logger;
import org.eclipse.jetty.rewrite.handler.RedirectPatternRule;
import org.eclipse.jetty.rewrite.handler.RedirectRegexRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.rewrite.handler.RewritePatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteRegexRule;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class JettyServer
{
	private static final Logger logger = Logger.getLogger(JettyServer.class);
	private static final int DEFAULT_PORT = 8090;
	private static final String CONTEXT_PATH = "/";
	private static final String CONFIG_LOCATION_PACKAGE = "com.calsatro.d20";
	private static final String MAPPING_URL = "/";
	private static final String WEBAPP_DIRECTORY = "webapp";

	/**
	 * Set first in the constructor, because startJetty and its helpers read the campaign and the
	 * Spring context from it.
	 */
	private AbstractApp abstractApp;
	/**
	 * Filled in by getWebApplicationContext on each startJetty attempt, so it refers to the
	 * context of the last server built.
	 */
	private WebApplicationContext applicationContext;

	public WebApplicationContext accessWebApplicationContext()
	{
		return applicationContext;
	}

	public JettyServer(final AbstractApp app)
	{
		abstractApp = app;
		// A port of 0 from the app selects 8090. Up to 21 ports are tried; with the default that
		// is 8090 through 8110.
		int port = app.getJettyPort() != 0 ? app.getJettyPort() : DEFAULT_PORT;
		int maxport = port + 20;

		boolean ok = false;
		try
		{
			// The loop stops at the first port that starts. An exception thrown outside the try
			// around server.start(), for example while building the handlers, escapes startJetty
			// and ends the loop at once.
			for( ; !ok && port <= maxport; port++ )
				ok = startJetty(port);
		}
		catch( final Exception e )
		{
			logger.error( e.getMessage(), e );
		}
		if( !ok )
			logger.error("Failed to start jetty server on any port up to " + maxport);
	}

	private boolean startJetty(final int port) throws Exception
	{
		final Server server = new Server(port);
		logger.info("Starting jetty server at port " + port);

		// Recorded before the start attempt, so after a success the app holds the port in use. The
		// value from a failed attempt is replaced on the next try.
		abstractApp.setJettyPort(port);

		HandlerList handlers = new HandlerList();

		RewriteHandler rewrite = new RewriteHandler(); // Create a rewrite handler
		rewrite.setRewriteRequestURI(true); // Rewrite the URI
		rewrite.setRewritePathInfo(false);// Don't rewrite the PathInfo
		rewrite.setOriginalPathAttribute(".");// Attribute that keeps the original path

		// Add a redirect rule to the index page
		RedirectPatternRule redirect = new RedirectPatternRule();
		redirect.setPattern(".");
		redirect.setLocation("./index.html");
		rewrite.addRule(redirect);

		// Add a rewrite rule that changes matching paths to the index page.
		RewritePatternRule oldToNew = new RewritePatternRule();
		oldToNew.setPattern("."); 
		oldToNew.setReplacement("./index.html");
		rewrite.addRule(oldToNew);

		// Add a rewrite Regex rule that swaps the first path segment with the rest.
		RewriteRegexRule reverse = new RewriteRegexRule();
		reverse.setRegex("/([^/]*)/(.*)"); // Regex for URL to be intercepted
		reverse.setReplacement("/$2/$1"); // How the URL should look after this rewrite
		rewrite.addRule(reverse);

		// HandlerList passes each request to these handlers in order until one handles it: static
		// files first, then the root redirect, then the Spring dispatcher.
		handlers.setHandlers(new Handler[] { createResourceHandler(), getRedirectHandler(), getServletContextHandler() });
		server.setHandler(handlers);

		addRuntimeShutdownHook(server);

		// A failure to start or to inject stops this server and returns false, so the constructor
		// moves on to the next port.
		try{
			server.start();
			injectAppInstance();
			logger.info("Server started at port " + port);
		}
		catch( Exception e){
			logger.warn("Failed to start server at port " + port, e);
			server.stop();
			return false;
		}
		return true;
	}

	private org.eclipse.jetty.server.Handler getRedirectHandler() {
		RewriteHandler rewrite = new RewriteHandler(); // Create a rewrite handler
		rewrite.setRewriteRequestURI(true); // Rewrite the URI
		rewrite.setRewritePathInfo(true);// Rewrite the PathInfo

		RedirectRegexRule redirectRoot = new RedirectRegexRule();

		redirectRoot.setRegex("^/$"); // Regex for URL to be intercepted
		redirectRoot.setReplacement("/index.html"); // How the URL should look after this rewrite
		rewrite.addRule(redirectRoot);
		return rewrite;
	}

	private ResourceHandler createResourceHandler() {
		ResourceHandler resource_handler = new ResourceHandler();

		// Files are served from the campaign's RES directory, with directory listings turned on.
		resource_handler.setResourceBase(abstractApp.accessCampaign().getRES().getAbsolutePath());
		resource_handler.setDirectoriesListed(true);
		resource_handler.setWelcomeFiles(new String[]{"./index.html"});
		return resource_handler;
	}

	private void injectAppInstance() {
		// Beans are looked up by name, so renaming any of these Spring beans makes startup fail
		// here.
		CreatureREST creatureREST = (CreatureREST) applicationContext.getBean("creatureREST");
		creatureREST.setAbstractApp(abstractApp);
		((FeatureREST) applicationContext.getBean("featureREST")).setAbstractApp(abstractApp);
		((MapREST) applicationContext.getBean("mapREST")).setAbstractApp(abstractApp);
		CreatureService creatureService = (CreatureService) applicationContext.getBean("creatureService");
		creatureService.setAbstractApp(abstractApp);
		AdditionalDataService additionalDataService = (AdditionalDataService) applicationContext.getBean("additionalDataService");
		additionalDataService.setAbstractApp(abstractApp);
		ImageService imageService = (ImageService) applicationContext.getBean("imageService");
		imageService.setAbstractApp(abstractApp);
		GameLogService gameLogService = (GameLogService) applicationContext.getBean("gameLogService");
		gameLogService.setAbstractApp(abstractApp);


		injectAppToMappers();
	}

	private void injectAppToMappers() {
		// fieldsMappers is a map bean. Only mappers that implement RequiresApp receive the app.
		Map<String, Mapper> mappers = (Map<String, Mapper>)applicationContext.getBean("fieldsMappers");
		for(Mapper mapper : mappers.values()) {
			if(mapper instanceof RequiresApp)
				((RequiresApp)mapper).setAbstractApp(abstractApp);
		}
	}

	private ServletContextHandler getServletContextHandler() throws IOException
    {
        ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);

        contextHandler.setResourceBase(new ClassPathResource(WEBAPP_DIRECTORY).getURI().toString());
        contextHandler.setContextPath(CONTEXT_PATH);

        WebApplicationContext webAppContext = getWebApplicationContext();

        DispatcherServlet dispatcherServlet = new DispatcherServlet(webAppContext);

        ServletHolder springServletHolder = new ServletHolder("mvc-dispatcher", dispatcherServlet);
        // Turns on multipart request parsing for the dispatcher, so it can read multipart uploads.
        springServletHolder.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
        contextHandler.addServlet(springServletHolder, MAPPING_URL);
        // ContextLoaderListener loads this same context when the servlet context starts. Its beans
        // are what injectAppInstance reads after server.start().
        contextHandler.addEventListener(new ContextLoaderListener(webAppContext));

        return contextHandler;
    }

    private WebApplicationContext getWebApplicationContext()
    {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        // The package name serves as the scan base for annotated configuration classes. The parent
        // link lets beans here use the app's own Spring beans.
        context.setConfigLocation(CONFIG_LOCATION_PACKAGE);
        context.setParent(abstractApp.accessSpringContext());
        applicationContext = context;
        return context;
    }

	/**
	 * A hook is added on each attempt. At JVM exit it stops its server only if that server is
	 * still started.
	 */
	private void addRuntimeShutdownHook(final Server server) {
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				if (server.isStarted()) {
					server.setStopAtShutdown(true);
					try {
						server.stop();
					} catch (Exception e) {
						logger.error("Error while stopping jetty server: " + e.getMessage(), e);
					}
				}
			}
		}));
	}
}
