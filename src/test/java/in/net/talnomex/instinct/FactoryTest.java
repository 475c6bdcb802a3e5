/*
 * Checks the fixture.factory package. Beans must be built through bean factories, and publishing
 * failures must go either to a publisher error handler or to the caller. It also checks that the
 * stock error handlers log failures and that Instinct.publish sends an event by channel id. One
 * Instinct and one shared Desk serve all tests, and the Recorder is cleared before each. The
 * logging test attaches a logback ListAppender to both handlers' loggers and reads the captured
 * events.
 */
package in.net.talnomex.instinct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fixture.Recorder;
import fixture.factory.Desk;
import in.net.talnomex.instinct.error.IErrorHanderFactory;
import in.net.talnomex.instinct.error.InstinctDefaultErrorHandler;
import in.net.talnomex.instinct.error.PostCommandException;
import in.net.talnomex.instinct.error.PublisherErrorHandler;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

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
		// Two subscriber beans record the made value, each under its own prefix. Both see the
		// "constructed:" form that was also returned to the caller.
		assertEquals(List.of("static:constructed:x!2", "accessor:constructed:x"), Recorder.of("made"));
		// A fresh Desk built with false produces the same "constructed:" form.
		assertEquals("constructed:y", instinct.getBeanInstance(Desk.class, false).make("y"));
	}

	@Test
	void publishingFailuresReachThePublisherErrorHandlerOrTheCaller() {
		// guarded returns its argument although a subscriber fails to parse "bad". The handler
		// records the resulting PostCommandException instead.
		assertEquals("bad", desk.guarded("bad"));
		final PostCommandException<?> failure = (PostCommandException<?>) Recorder.of("failures").get(0);
		assertTrue(failure.getCause() instanceof NumberFormatException);
		// The exception carries both the failing event and the publisher's name.
		assertEquals("bad", failure.getEvent());
		assertEquals("guarded", failure.getPublisherName());
		// Here the subscriber's NumberFormatException reaches the caller directly, not wrapped in
		// a PostCommandException.
		assertThrows(NumberFormatException.class, () -> desk.unguarded("bad"));
		desk.guarded("7");
		// A parseable value makes the subscriber record the int 7.
		assertEquals(List.of(7), Recorder.of("guarded"));
	}

	@Test
	void theStockErrorHandlersLogTheFailure() {
		final ListAppender<ILoggingEvent> logged = new ListAppender<>();
		// The ListAppender only stores events once started, so start comes before the loggers use
		// it.
		logged.start();
		((Logger) LoggerFactory.getLogger(PublisherErrorHandler.class)).addAppender(logged);
		((Logger) LoggerFactory.getLogger(InstinctDefaultErrorHandler.class)).addAppender(logged);
		assertEquals("bad", desk.logged("bad"));
		// The first captured event names the event and the publisher and carries the
		// NumberFormatException as its throwable.
		assertTrue(logged.list.get(0).getFormattedMessage().contains("event=bad, publisherName=logged"));
		assertEquals(NumberFormatException.class.getName(), logged.list.get(0).getThrowableProxy().getClassName());

		// The default factory's handler, called directly with a PostCommandException built here
		// (null cause, event "lost", publisher "direct"), logs a second event in the same format.
		new IErrorHanderFactory.InstinctDefaultErrorHandlerFactory<Object>().getErrorHandler()
				.handleError(new PostCommandException<>(null, "lost", "direct"));
		assertTrue(logged.list.get(1).getFormattedMessage().contains("event=lost, publisherName=direct"));
	}

	@Test
	void publishWritesToTheChannelOfTheId() {
		// Sends "direct" on the channel with id "made", so the same two subscribers record it.
		instinct.publish("direct", "made");
		assertEquals(List.of("static:direct!2", "accessor:direct"), Recorder.of("made"));
		// An unknown id throws an IllegalArgumentException whose message names that id.
		final IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
				() -> instinct.publish("lost", "nowhere"));
		assertTrue(unknown.getMessage().contains("nowhere"));
	}
}
