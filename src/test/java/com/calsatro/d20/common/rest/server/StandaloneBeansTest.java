package com.calsatro.d20.common.rest.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Every app loads this context first; the web server and the feature handlers look up its maps.
 */
class StandaloneBeansTest {

	@Test
	void contextLoadsAndDeclaresTheLookedUpMaps() {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("classpath:/webapp/WEB-INF/standalone-beans.xml")) {
			assertTrue(context.containsBean("fieldsMappers"));
			assertTrue(context.containsBean("dataMapMappers"));
			assertTrue(context.containsBean("featureHandlers"));
		}
	}
}
