/*
 * Describes the display attributes that a screen definition can carry, and converts the keywords
 * found at field, record or file level into those attributes. The constants fall into three
 * groups: field appearance (highlighting, protection, colors), record behaviour (command keys,
 * paging, subfile control), and the default styles applied when nothing is set.
 * getAttributeByString turns a keyword plus its level into a constant. isVideoProperty marks the
 * constants that are pure appearance, and getPropertyDescription gives a localized label for each
 * of them. Every constant is fixed when the enum loads; no method changes its state.
 */
package com.pelladex.intview.enums;

import com.pelladex.intview.commons.Messages;

public enum VideoAttributeType {
	/**
	 * From here through FIELD_AUTO_ENTER each constant has no keyword string. The five default
	 * constants are never returned by getAttributeByString, so code only reaches them by naming
	 * them directly.
	 */
	RECORD_DEFAULT(null, false),
	FIELD_IO_DEFAULT(null, false),
	FIELD_IO_SFL_DEFAULT(null, false),
	FIELD_OUT_DEFAULT(null, false),
	FIELD_OUT_SFL_DEFAULT(null, false),
	/**
	 * These field constants, up to FIELD_SFLRCDNBR, are what getAttributeByString returns for
	 * short field keywords such as "UL", "HI" or the three-letter color codes. It returns them
	 * only when the level is FIELD.
	 */
	FIELD_UNDERLINE(null, false),
	FIELD_HIGH_INTENSITY(null, false),
	FIELD_REVERSE_IMAGE(null, false),
	FIELD_NOT_DISPLAYED(null, false),
	FIELD_POSITION_CURSOR(null, false),
	FIELD_PROTECTED(null, false),
	/**
	 * FIELD_LOWERCASE and FIELD_AUTO_ENTER can be parsed from "LC" and "ER". They are not in the
	 * isVideoProperty set, so they get no description.
	 */
	FIELD_LOWERCASE(null, false),
	FIELD_COLOR_BLUE(null, false),
	FIELD_COLOR_GREEN(null, false),
	FIELD_COLOR_PINK(null, false),
	FIELD_COLOR_RED(null, false),
	FIELD_COLOR_AZURE(null, false),
	FIELD_COLOR_WHITE(null, false),
	FIELD_COLOR_YELLOW(null, false),
	FIELD_SFLRCDNBR(null, false),
	RECORD_SFLNXTCHG(null, false),
	RECORD_OVERLAY(null, false),
	FIELD_AUTO_ENTER(null, false), 
	/**
	 * Only VLDCMDKEY, CF01 to CF24 and FRCDTA store a string, and it equals the keyword that
	 * selects them. For example, RECORD_CF07.getStringValue() returns "CF07", and that is also the
	 * constant the keyword "CA07" resolves to.
	 */
	RECORD_VLDCMDKEY("VLDCMDKEY", false),
	RECORD_CF01("CF01", false), 
	RECORD_CF02("CF02", false), 
	RECORD_CF03("CF03", false), 
	RECORD_CF04("CF04", false), 
	RECORD_CF05("CF05", false), 
	RECORD_CF06("CF06", false), 
	RECORD_CF07("CF07", false), 
	RECORD_CF08("CF08", false), 
	RECORD_CF09("CF09", false),
	RECORD_CF10("CF10", false), 
	RECORD_CF11("CF11", false), 
	RECORD_CF12("CF12", false), 
	RECORD_CF13("CF13", false), 
	RECORD_CF14("CF14", false), 
	RECORD_CF15("CF15", false), 
	RECORD_CF16("CF16", false), 
	RECORD_CF17("CF17", false), 
	RECORD_CF18("CF18", false),
	RECORD_CF19("CF19", false), 
	RECORD_CF20("CF20", false), 
	RECORD_CF21("CF21", false), 
	RECORD_CF22("CF22", false), 
	RECORD_CF23("CF23", false), 
	RECORD_CF24("CF24", false), 
	RECORD_FRCDTA("FRCDTA", false), 
	/**
	 * ROLLUP, ROLLDOWN and ENTER are parsed only at RECORD level and carry no string, so
	 * getStringValue returns null for them.
	 */
	RECORD_ROLLUP(null, false), 
	RECORD_ROLLDOWN(null, false), 
	RECORD_ENTER(null, false),
	/**
	 * No keyword maps to RECORD_TITLE_DEFAULT or BUTTON_DEFAULT. They exist to be styled through
	 * isVideoProperty and getPropertyDescription.
	 */
	RECORD_TITLE_DEFAULT(null, false),
	BUTTON_DEFAULT(null, false),
	RECORD_SFLDSP(null, false),
	RECORD_SFLDSPCTL(null, false),
	/**
	 * Exactly three constants pass true here: RECORD_SETOFF, RECORD_SFLMSG and FIELD_ERRMSG. No
	 * keyword yields FIELD_ERRMSG.
	 */
	RECORD_SETOFF(null, true), 
	RECORD_SFLCLR(null, false),
	RECORD_SFLMSG(null, true), 
	FIELD_ERRMSG(null, true);
	
	/**
	 * Holds the keyword text for command-key style constants and null for every other constant.
	 */
	private String stringValue = null;
	/**
	 * Read back only through isAusiliaryAttribute, which returns it unchanged.
	 */
	private boolean ausiliaryAttribute = false;
	
	/**
	 * Called once per constant when the enum is loaded. Both arguments come from the constant list
	 * above.
	 */
	private VideoAttributeType(String stringValue, boolean ausiliaryAttribute) {
		this.stringValue = stringValue;
		this.ausiliaryAttribute = ausiliaryAttribute;
	}
	
	// Keyword levels accepted by getAttributeByString
	public static final int FIELD = 0; 
	/**
	 * Any level other than 0, 1 or 2 matches no branch, so getAttributeByString returns null for
	 * every keyword.
	 */
	public static final int RECORD = 1;
	public static final int FILE = 2;
	
	/**
	 * Maps a keyword to its attribute for the given keyword level.
	 * Command attention keys (CAxx) map to the same attributes as CFxx.
	 *
	 * @param value the keyword
	 * @param type FIELD, RECORD or FILE
	 * @return the matching attribute, or null if none applies
	 */
	public static synchronized VideoAttributeType getAttributeByString(String value, int type){
		// Each keyword appears in only one branch, so the order of the checks never changes the
		// result. value must not be null, because equals is called on it. Matching is exact and
		// case-sensitive, so "hi" returns null. For example, ("CA03", FILE) returns RECORD_CF03
		// and ("HI", FIELD) returns FIELD_HIGH_INTENSITY. ("HI", RECORD) returns null, because
		// field keywords are checked only at level FIELD. "PAGEUP" returns RECORD_ROLLDOWN, the
		// same constant as "ROLLDOWN". "SETOF" returns RECORD_SETOFF.
		if ( value.equals("HI") && type == FIELD)
			return VideoAttributeType.FIELD_HIGH_INTENSITY;
		else if (value.equals("RI") && type == FIELD)
			return VideoAttributeType.FIELD_REVERSE_IMAGE;
		else if (value.equals("UL") && type == FIELD)
			return VideoAttributeType.FIELD_UNDERLINE;
		else if (value.equals("ND") && type == FIELD)
			return VideoAttributeType.FIELD_NOT_DISPLAYED;
		else if (value.equals("PC") && type == FIELD)
			return VideoAttributeType.FIELD_POSITION_CURSOR;
		else if (value.equals("PR") && type == FIELD)
			return VideoAttributeType.FIELD_PROTECTED;
		else if (value.equals("LC") && type == FIELD)
			return VideoAttributeType.FIELD_LOWERCASE;
		else if (value.equals("ER") && type == FIELD)
			return VideoAttributeType.FIELD_AUTO_ENTER;
		else if (value.equals("BLU") && type == FIELD)
			return VideoAttributeType.FIELD_COLOR_BLUE;
		else if (value.equals("GRN") && type == FIELD)
			return VideoAttributeType.FIELD_COLOR_GREEN;
		else if (value.equals("PNK") && type == FIELD)
			return VideoAttributeType.FIELD_COLOR_PINK;
		else if (value.equals("RED") && type == FIELD)
			return VideoAttributeType.FIELD_COLOR_RED;
		else if (value.equals("TRQ") && type == FIELD)
			return VideoAttributeType.FIELD_COLOR_AZURE;
		else if (value.equals("WHT") && type == FIELD)
			return VideoAttributeType.FIELD_COLOR_WHITE;
		else if (value.equals("YLW") && type == FIELD)
			return VideoAttributeType.FIELD_COLOR_YELLOW;
		else if (value.equals("SFLRCDNBR") && type == FIELD)
			return VideoAttributeType.FIELD_SFLRCDNBR;
		else if (value.equals("OVERLAY") && type == RECORD)
			return VideoAttributeType.RECORD_OVERLAY;
		else if (value.equals("VLDCMDKEY") && (type == RECORD ||type == FILE))
			return VideoAttributeType.RECORD_VLDCMDKEY;
		else if (value.equals("CF01") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF01;
		else if (value.equals("CF02") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF02;
		else if (value.equals("CF03") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF03;
		else if (value.equals("CF04") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF04;
		else if (value.equals("CF05") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF05;
		else if (value.equals("CF06") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF06;
		else if (value.equals("CF07") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF07;
		else if (value.equals("CF08") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF08;
		else if (value.equals("CF09") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF09;
		else if (value.equals("CF10") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF10;
		else if (value.equals("CF11") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF11;
		else if (value.equals("CF12") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF12;
		else if (value.equals("CF13") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF13;
		else if (value.equals("CF14") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF14;
		else if (value.equals("CF15") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF15;
		else if (value.equals("CF16") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF16;
		else if (value.equals("CF17") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF17;
		else if (value.equals("CF18") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF18;
		else if (value.equals("CF19") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF19;
		else if (value.equals("CF20") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF20;
		else if (value.equals("CF21") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF21;
		else if (value.equals("CF22") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF22;
		else if (value.equals("CF23") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF23;
		else if (value.equals("CF24") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF24;
		else if (value.equals("CA01") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF01;
		else if (value.equals("CA02") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF02;
		else if (value.equals("CA03") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF03;
		else if (value.equals("CA04") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF04;
		else if (value.equals("CA05") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF05;
		else if (value.equals("CA06") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF06;
		else if (value.equals("CA07") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF07;
		else if (value.equals("CA08") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF08;
		else if (value.equals("CA09") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF09;
		else if (value.equals("CA10") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF10;
		else if (value.equals("CA11") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF11;
		else if (value.equals("CA12") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF12;
		else if (value.equals("CA13") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF13;
		else if (value.equals("CA14") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF14;
		else if (value.equals("CA15") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF15;
		else if (value.equals("CA16") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF16;
		else if (value.equals("CA17") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF17;
		else if (value.equals("CA18") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF18;
		else if (value.equals("CA19") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF19;
		else if (value.equals("CA20") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF20;
		else if (value.equals("CA21") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF21;
		else if (value.equals("CA22") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF22;
		else if (value.equals("CA23") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF23;
		else if (value.equals("CA24") && (type == RECORD || type == FILE))
			return VideoAttributeType.RECORD_CF24; 
		else if (value.equals("ROLLUP") && type == RECORD)
			return VideoAttributeType.RECORD_ROLLUP;
		else if (value.equals("ROLLDOWN") && type == RECORD)
			return VideoAttributeType.RECORD_ROLLDOWN;
		else if (value.equals("PAGEUP") && type == RECORD)
			return VideoAttributeType.RECORD_ROLLDOWN;
		else if (value.equals("SFLDSP") && type == RECORD)
			return VideoAttributeType.RECORD_SFLDSP;
		else if (value.equals("SFLDSPCTL") && type == RECORD)
			return VideoAttributeType.RECORD_SFLDSPCTL;
		else if (value.equals("SFLCLR") && type == RECORD)
			return VideoAttributeType.RECORD_SFLCLR;
		else if (value.equals("SFLMSG") && type == RECORD)
			return VideoAttributeType.RECORD_SFLMSG;
		else if (value.equals("SFLNXTCHG") && type == RECORD)
			return VideoAttributeType.RECORD_SFLNXTCHG;
		else if (value.equals("FRCDTA") && type == RECORD)
			return VideoAttributeType.RECORD_FRCDTA;
		else if (value.equals("ENTER") && type == RECORD)
			return VideoAttributeType.RECORD_ENTER;
		else if (value.equals("SETOF") && type == RECORD)
			return VideoAttributeType.RECORD_SETOFF;
		else
			return null;
	}

	/**
	 * Non-null only for the constants listed with a keyword. Callers that build text from the
	 * result must handle null for all the rest.
	 */
	public String getStringValue() {
		return stringValue;
	}
	
	/**
	 * Returns true for 20 constants: the seven defaults (including title and button), the six
	 * highlight and protection flags, and the seven colors. These are the same constants for which
	 * getPropertyDescription looks up a message key.
	 */
	public static synchronized boolean isVideoProperty(VideoAttributeType vat){
		// A switch on an enum throws NullPointerException when vat is null, so callers must pass a
		// constant.
		switch(vat){
			case RECORD_DEFAULT:return true;
			case FIELD_IO_DEFAULT:return true;
			case FIELD_IO_SFL_DEFAULT:return true;
			case FIELD_OUT_DEFAULT:return true;
			case FIELD_OUT_SFL_DEFAULT:return true;
			// The six field attributes parsed from "UL", "HI", "RI", "ND", "PC" and "PR" count as
			// appearance. "LC" and "ER" resolve to constants that fall to the default branch
			// instead.
			case FIELD_UNDERLINE:return true;
			case FIELD_HIGH_INTENSITY:return true;
			case FIELD_REVERSE_IMAGE:return true;
			case FIELD_NOT_DISPLAYED:return true;
			case FIELD_POSITION_CURSOR:return true;
			case FIELD_PROTECTED:return true;
			case FIELD_COLOR_BLUE:return true;
			case FIELD_COLOR_GREEN:return true;
			case FIELD_COLOR_PINK:return true;
			case FIELD_COLOR_RED:return true;
			case FIELD_COLOR_AZURE:return true;
			case FIELD_COLOR_WHITE:return true;
			case FIELD_COLOR_YELLOW:return true;
			case RECORD_TITLE_DEFAULT:return true;
			case BUTTON_DEFAULT:return true;
			// This covers command keys, subfile controls, overlay, auto-enter, lowercase,
			// SFLRCDNBR and the three auxiliary constants.
			default:return false;
		}
	}

	/**
	 * True only for RECORD_SETOFF, RECORD_SFLMSG and FIELD_ERRMSG, as set in their constructor
	 * arguments.
	 */
	public synchronized boolean isAusiliaryAttribute(){
		return ausiliaryAttribute;
	}
	
	/**
	 * Returns a label from Messages only for the 20 constants that isVideoProperty accepts. Any
	 * other constant gets null. A null vat throws NullPointerException at the switch.
	 */
	public static synchronized String getPropertyDescription(VideoAttributeType vat){
		switch (vat){
			// Each case passes a fixed key to Messages.getString. Adding a constant to
			// isVideoProperty without adding a case here leaves that constant on the default
			// branch with a null description.
			case RECORD_DEFAULT:return Messages.getString("text.enums.videodft");
			case FIELD_IO_DEFAULT:
				return Messages.getString("text.enums.dftio");
			case FIELD_IO_SFL_DEFAULT:
				return Messages.getString("text.enums.dftiosfl");
			case FIELD_OUT_DEFAULT:
				return Messages.getString("text.enums.dftout");
			case FIELD_OUT_SFL_DEFAULT:
				return Messages.getString("text.enums.dftoutsfl");
			case FIELD_UNDERLINE:
				return Messages.getString("text.enums.dftul");
			case FIELD_HIGH_INTENSITY:
				return Messages.getString("text.enums.dfthi");
			case FIELD_REVERSE_IMAGE:
				return Messages.getString("text.enums.dftri");
			case FIELD_NOT_DISPLAYED:
				return Messages.getString("text.enums.dfthidd");
			case FIELD_POSITION_CURSOR:
				return Messages.getString("text.enums.dftposcur");
			case FIELD_PROTECTED:
				return Messages.getString("text.enums.dftprotect");
			case FIELD_COLOR_BLUE:
				return Messages.getString("text.enums.colblue");
			case FIELD_COLOR_GREEN:
				return Messages.getString("text.enums.colgreen");
			case FIELD_COLOR_PINK:
				return Messages.getString("text.enums.colpink");
			case FIELD_COLOR_RED:
				return Messages.getString("text.enums.colred");
			case FIELD_COLOR_AZURE:
				return Messages.getString("text.enums.colazure");
			case FIELD_COLOR_WHITE:
				return Messages.getString("text.enums.colwhite");
			case FIELD_COLOR_YELLOW:
				return Messages.getString("text.enums.colyellow");
			case RECORD_TITLE_DEFAULT:
				return Messages.getString("text.enums.titledft");
			case BUTTON_DEFAULT:
				return Messages.getString("text.enums.dftbutton");
			// Constants with no description land here, so callers must check for null before
			// showing the result.
			default:return null;
		}
	}
}
