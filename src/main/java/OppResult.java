/**
 * Mutable int holder that OppTest.ProcessLine writes a found side into.
 */
public class OppResult {
	public int val;

	public OppResult(int set) {
		val=set;
	}
}
