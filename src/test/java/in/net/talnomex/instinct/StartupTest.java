package in.net.talnomex.instinct;

import static org.junit.jupiter.api.Assertions.assertThrows;

import in.net.talnomex.instinct.error.IllegalConfigurationException;

import org.junit.jupiter.api.Test;

class StartupTest {

	@Test
	void startsWithoutPackagesAndRejectsPackagesWithoutEndpoints() {
		new Instinct();
		assertThrows(IllegalConfigurationException.class, () -> new Instinct(new String[] { "fixture.startup.plain" }));
	}

	@Test
	void rejectsInvalidSubscribersAndMismatchedPublishers() {
		for (String invalid : new String[] { "hidden", "pair", "mismatch" }) {
			assertThrows(IllegalConfigurationException.class,
					() -> new Instinct(new String[] { "fixture.startup." + invalid }), invalid);
		}
	}
}
