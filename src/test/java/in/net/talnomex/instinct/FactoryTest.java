package in.net.talnomex.instinct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fixture.Recorder;
import fixture.factory.Desk;
import in.net.talnomex.instinct.error.PostCommandException;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FactoryTest {

	private static Instinct instinct;
	private static Desk desk;

	@BeforeAll
	static void start() {
		instinct = new Instinct(new String[] { "fixture.factory" });
		desk = instinct.getBeanInstance(Desk.class, true);
	}

	@BeforeEach
	void clear() {
		Recorder.clear();
	}

	@Test
	void beansAreMadeThroughTheirBeanFactories() {
		assertEquals("constructed:x", desk.make("x"));
		assertEquals(List.of("static:constructed:x!2", "accessor:constructed:x"), Recorder.of("made"));
		assertEquals("constructed:y", instinct.getBeanInstance(Desk.class, false).make("y"));
	}

	@Test
	void publishingFailuresReachThePublisherErrorHandlerOrTheCaller() {
		assertEquals("bad", desk.guarded("bad"));
		final PostCommandException<?> failure = (PostCommandException<?>) Recorder.of("failures").get(0);
		assertTrue(failure.getCause() instanceof NumberFormatException);
		assertEquals("bad", failure.getEvent());
		assertEquals("guarded", failure.getPublisherName());
		assertThrows(NumberFormatException.class, () -> desk.unguarded("bad"));
		desk.guarded("7");
		assertEquals(List.of(7), Recorder.of("guarded"));
	}

	@Test
	void publishWritesToTheChannelOfTheId() {
		instinct.publish("direct", "made");
		assertEquals(List.of("static:direct!2", "accessor:direct"), Recorder.of("made"));
		final IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
				() -> instinct.publish("lost", "nowhere"));
		assertTrue(unknown.getMessage().contains("nowhere"));
	}
}
