/*
 * Supplies display messages for a terminal from a fixed table that maps message ids to one or two
 * prompt strings, plus a beep flag and a pause value. getMessageFromId looks the id up in that
 * table and, when it is found, builds a new DisplayMessageImpl with prompt1 on row 1 and prompt2
 * on row 2. Ids not in the table are passed to the superclass. The two-argument constructors take
 * a Sleeper, and the others create a SleeperImpl.
 */
package sts.drivers.common;

import java.util.Hashtable;

import sts.businesslogic.STSTerminal;
import sts.drivers.common.displaymessage.DisplayMessageElement_prompt;
import sts.drivers.common.displaymessage.DisplayMessageImpl;

/**
 *
 * <p><b>Descrizione della classe STSDisplayMessageLanguageNoBannerOnly.java</b></p>
 * Classe che implementa un Display Message senza banner per diverse lingue
 **/
public class STSDisplayMessageLanguageNoBannerOnly extends STSDisplayMessageLanguage {
	/**
	 * Filled once in the static block and only read afterwards. Keys are Integer message ids
	 * compared by value, and values are Prompt entries.
	 */
	private static final Hashtable PROMPTS;
	private final Sleeper sleeper;

	static{
		PROMPTS = new Hashtable();
		// Prompt arguments are, in order: the row 1 text, the row 2 text, the pause value, and
		// whether to beep. A null text leaves that row out of the message.
		PROMPTS.put(new Integer(0),new Prompt("emvelink", "0E", 0, false));
		PROMPTS.put(new Integer(1),new Prompt("emvelink", "testing", 0, false));
		PROMPTS.put(new Integer(2),new Prompt("emvelink", "0B", 0, false));
		PROMPTS.put(new Integer(3),new Prompt("emvelink", "10", 0, true));
		PROMPTS.put(new Integer(4),new Prompt(null, "0B", 0, false));
		PROMPTS.put(new Integer(5),new Prompt(null, "10", 0, true));
		PROMPTS.put(new Integer(6),new Prompt(null, "0E", 0, false));
		// Ids 22 and 33 produce identical messages.
		PROMPTS.put(new Integer(22),new Prompt("13", "02", 0, false));
		PROMPTS.put(new Integer(33),new Prompt("13", "02", 0, false));
		PROMPTS.put(new Integer(8),new Prompt("0F", "0E", 2000, true));
		PROMPTS.put(new Integer(10),new Prompt(null, "0C", 2000, true));
		PROMPTS.put(new Integer(25),new Prompt(null, "09", 0, false));
		PROMPTS.put(new Integer(11),new Prompt("0D", "0E", 0, false));
		PROMPTS.put(new Integer(12),new Prompt("0A", "21", 0, true));
		PROMPTS.put(new Integer(13),new Prompt(null, "1F", 0, false));
		PROMPTS.put(new Integer(14),new Prompt(null, "14", 0, false));
		PROMPTS.put(new Integer(15),new Prompt(null, "14", 0, false)); // DISPLAY STRING
		PROMPTS.put(new Integer(60),new Prompt("24", "25", 2000, false));
		PROMPTS.put(new Integer(16),new Prompt(null, "15", 2000, true));
		PROMPTS.put(new Integer(17),new Prompt("16", "17", 2000, true));

		PROMPTS.put(new Integer(301),new Prompt(null, "301", 2000, true));
		PROMPTS.put(new Integer(302),new Prompt(null, "302", 2000, true));
		PROMPTS.put(new Integer(303),new Prompt("06", "303", 2000, true));
		PROMPTS.put(new Integer(304),new Prompt("304", "0E", 0, true));
		PROMPTS.put(new Integer(305),new Prompt("305", "0E", 0, true)); // APPLICATION SELECTION
		PROMPTS.put(new Integer(306),new Prompt("306", "1F", 2000, true));
		PROMPTS.put(new Integer(307),new Prompt("307", "308", 0, true)); // EXECUTE MACRO
		PROMPTS.put(new Integer(308),new Prompt("309", "0E", 0, false)); // MENU SELECTION
		PROMPTS.put(new Integer(309),new Prompt("15", "30C", 2000, true)); // ENCIPHERED_PIN_WITH_CHALLENGE
        PROMPTS.put(new Integer(310), new Prompt(null, "30A", 0, false));
	}

	/**
	 * costruttore
	 */
	public STSDisplayMessageLanguageNoBannerOnly() {
		// Falls back to a default SleeperImpl when none is supplied.
		this(new SleeperImpl());
	}

	/**
	 * costruttore
	 */
	public STSDisplayMessageLanguageNoBannerOnly(Sleeper sleeper) {
		super();
		this.sleeper = sleeper;
	}

	/**
	 * costruttore
	 */
	public STSDisplayMessageLanguageNoBannerOnly(STSTerminal sts) {
		this(sts, new SleeperImpl());
	}

	/**
	 * costruttore
	 */
	public STSDisplayMessageLanguageNoBannerOnly(STSTerminal sts, Sleeper sleeper) {
		super(sts);
		this.sleeper = sleeper;
	}

	/**
	 * Restituisce un messaggio a partire dal suo id
	 * @param messageId
	 * @return
	 */
	protected DisplayMessageImpl getMessageFromId(int messageId) {

		// An id missing from the table, such as 7, is resolved by the superclass implementation.
		Prompt prompt = (Prompt)PROMPTS.get(new Integer(messageId));
		if(prompt == null) {
			return super.getMessageFromId(messageId);
		}else{

			String prompt1 = prompt.getPrompt1();
			String prompt2 = prompt.getPrompt2();

			DisplayMessageImpl message = new DisplayMessageImpl();
			// When both rows have text, the whole display is cleared and each row is marked as
			// dependent on the other, so the two rows are handled together.
			if(prompt1 != null && prompt2 != null) {
				message.setClearAll(true);
				message.addElementToRow(1, new DisplayMessageElement_prompt(prompt1));
				message.setRowDependancies(1, new int[]{2});
				message.addElementToRow(2, new DisplayMessageElement_prompt(prompt2));
				message.setRowDependancies(2, new int[]{1});
			}else if(prompt1 != null) {
				// When only one row has text, only that row is cleared, and the other row is not
				// set in the message.
				message.setRowClear(1);
				message.addElementToRow(1, new DisplayMessageElement_prompt(prompt1));
			} else if(prompt2 != null) {
				message.setRowClear(2);
				message.addElementToRow(2, new DisplayMessageElement_prompt(prompt2));
			}
			// The beep goes on row 2 whenever row 2 has text, otherwise on row 1. For example, id
			// 12 ("0A", "21", beep) beeps once on row 2 with no pause.
			if(prompt.beepOnSuccess()) {
				if(prompt2 != null) {
					message.setRowBeeps(2, 1);
				}else if(prompt1 != null){
					message.setRowBeeps(1, 1);
				}
			}
			// The pause follows the same row choice as the beep. For example, id 8 puts 2000 on
			// row 2, and id 10, which has only a row 2 text, also puts 2000 on row 2.
			int pause = prompt.delayOnSuccess();
			if(pause > 0) {
				if(prompt2 != null) {
					message.setRowPause(2, pause);
				}else if(prompt1 != null){
					message.setRowPause(1, pause);
				}
			}
			// A new message is built on every call, so callers can change it without affecting the
			// shared table.
			return message;
		}
	}


	/**
	 * prompts
	 */
	private static class Prompt{
		/**
		 * The fields are immutable, so the table entries can be shared by every instance.
		 */
		private final String prompt1;
		private final String prompt2;
		private final int delay;
		private final boolean beep;

		private String getPrompt1() {
			return prompt1;
		}

		private String getPrompt2() {
			return prompt2;
		}

		private int delayOnSuccess() {
			return delay;
		}

		private boolean beepOnSuccess() {
			return beep;
		}

		public Prompt(String prompt1, String prompt2, int delay, boolean beep) {
			super();
			this.prompt1 = prompt1;
			this.prompt2 = prompt2;
			this.delay = delay;
			this.beep = beep;
		}
	}

}
