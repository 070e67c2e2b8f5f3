package sts.drivers.cardholder;

public class VerifoneVx670IPDriver extends VerifoneVx610IPDriver {
	protected int getDisplayRows() {
		return 7;
	}
	
	/* Text without a \sf or \hf prefix counts as large (\lf) */
	protected boolean isLarge(String s)
	{
		// Text is large if it starts with \lf or has neither the \sf nor the \hf prefix.
		return ((s.startsWith("\\lf") || (!(s.startsWith("\\sf") || s.startsWith("\\hf")))));
	}
	
	protected String prefixForDisplayedText(String s)
	{
		// Large text gets \lf added only if it has no size prefix yet.
		if (isLarge(s))
		{	if (isSized(s)) return ("");
			else return ("\\lf");
		}
		return ("");
	}
}
