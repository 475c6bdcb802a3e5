/*
 * Checks start-up validation. An Instinct with no packages starts, while packages under
 * fixture.startup that have no endpoints or hold invalid configuration make the constructor fail.
 * Each rejected package is named by its suffix. It must fail with an
 * IllegalConfigurationException, either thrown directly or found in the cause chain.
 */
package in.net.talnomex.instinct;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import in.net.talnomex.instinct.error.IllegalConfigurationException;

import org.junit.jupiter.api.Test;

class StartupTest {

	@Test
	void startsWithoutPackagesAndRejectsPackagesWithoutEndpoints() {
		// The no-argument constructor must not throw.
		new Instinct();
		assertThrows(IllegalConfigurationException.class, () -> new Instinct(new String[] { "fixture.startup.plain" }));
	}

	@Test
	void rejectsInvalidSubscribersAndMismatchedPublishers() {
		assertRejected("hidden", "pair", "mismatch", "supertype");
	}

	@Test
	void rejectsInvalidFiltersTransformersCyclesAndBeanFactories() {
		assertRejected("filtertype", "bothfilters", "transformertype", "notransformer", "cycle", "innercycle", "beanfactory");
	}

	/**
	 * Start-up fails, for each package, with an IllegalConfigurationException or one wrapping it.
	 */
	private static void assertRejected(String... packages) {
		for (String invalid : packages) {
			// The package suffix is the assertion message, so a failure names the package that was
			// accepted.
			Throwable thrown = assertThrows(RuntimeException.class,
					() -> new Instinct(new String[] { "fixture.startup." + invalid }), invalid);
			// Walks causes until an IllegalConfigurationException or the root cause. If none is
			// found, the root reaches the assertion and fails it.
			while (!(thrown instanceof IllegalConfigurationException) && thrown.getCause() != null) {
				thrown = thrown.getCause();
			}
			assertInstanceOf(IllegalConfigurationException.class, thrown, invalid);
		}
	}
}
