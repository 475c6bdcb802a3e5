/*
 * Runs a script through the shared JexlContext, with variables supplied by an argument callback
 * backed by a map. The script adds ten times a + b to a list passed in as a variable, so its
 * effect shows in that list.
 */
package in.net.talnomex.instinct.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JexlScriptTest {

	@Test
	void runsTheResourcesScriptWithTheCallbacksVariables() throws Exception {
		final List<Object> sink = new ArrayList<>();
		final Map<String, Object> variables = Map.of("a", 2, "b", 3, "sink", sink);
		final Expression.IArgumentCallback callback = new Expression.IArgumentCallback() {
			@Override
			public Object getArgument(String name) {
				return variables.get(name);
			}

			@Override
			public boolean hasArgument(String name) {
				return variables.containsKey(name);
			}
		};
		// The lambda hands out a new reader on every call, so each run can read the script from
		// its start.
		final IScriptResource script = () -> new StringReader("var sum = a + b; sink.add(sum * 10);");

		JexlContext.getInstance().executeScript(script, callback);
		JexlContext.getInstance().executeScript(script, callback);
		// Each run adds (2 + 3) * 10 = 50, so two runs leave two entries of 50.
		assertEquals(List.of(50, 50), sink);
	}
}
