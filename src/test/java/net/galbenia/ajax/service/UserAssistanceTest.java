package net.galbenia.ajax.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.ibm.team.server.standin.PlatformServer;

import net.galbenia.ajax.service.TestPlatform.Answer;

/** /_ua/prefix and /_ua/content against the Information Center of the platform's root services. */
class UserAssistanceTest {
	static PlatformServer server;
	static final String TOPIC = "net.galbenia.ajax.proxy";

	@BeforeAll
	static void start() throws Exception {
		Path infocenter = Files.createTempDirectory("infocenter");
		Files.copy(Path.of("stubs/infocenter", TOPIC + ".xml"), infocenter.resolve(TOPIC + ".xml"));
		Files.writeString(infocenter.resolve("long.topic.xml"), "<contexts><context id=\"long.topic\"><description>"
				+ "\u20ac".repeat(3000) + "</description></context></contexts>");
		server = TestPlatform.start("infocenterRoot", "${self}/help", "infocenter.dir", infocenter.toString());
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void prefixAnswersTheRootOnlyForAKnownTopic() throws Exception {
		Answer known = TestPlatform.call("GET", server.getUrl() + "/_ua/prefix/" + TOPIC, null, null);
		assertEquals(200, known.status);
		assertTrue(known.contentType.startsWith("text/plain"));
		assertEquals(server.getUrl() + "/help", known.body);
		Answer unknown = TestPlatform.call("GET", server.getUrl() + "/_ua/prefix/no.such.topic", null, null);
		assertEquals(200, unknown.status);
		assertEquals("", unknown.body);
	}

	@Test
	void contentComesAsXmlOrAsJson() throws Exception {
		Answer xml = TestPlatform.call("GET", server.getUrl() + "/_ua/content/" + TOPIC, null, null);
		assertEquals(200, xml.status);
		assertEquals("application/xml", xml.contentType);
		assertTrue(xml.body.contains("<topic href=\"topics/proxy.html\""));

		Answer json = TestPlatform.call("GET", server.getUrl() + "/_ua/content/" + TOPIC, null, null, "Accept", "text/json");
		assertEquals(200, json.status);
		assertEquals("text/json", json.contentType);
		assertTrue(json.body.contains("\"elementName\": \"description\""), json.body);
		assertTrue(json.body.contains("The proxy sends a request on"), json.body);
		assertTrue(TestPlatform.call("GET", server.getUrl() + "/_ua/content/long.topic", null, null).body.contains("\u20ac".repeat(3000)));
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void unknownTopicsDoNotHoldTheInformationCentersConnections() throws Exception {
		for (int i = 0; i < 21; i++) {
			assertEquals(400, TestPlatform.call("GET", server.getUrl() + "/_ua/content/no.such.topic" + i, null, null).status);
		}
		assertEquals(200, TestPlatform.call("GET", server.getUrl() + "/_ua/content/" + TOPIC, null, null).status);
	}
}
