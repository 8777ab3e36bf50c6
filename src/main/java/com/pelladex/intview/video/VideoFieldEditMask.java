package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.as400.AS400NumberFormat;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldEditMaskType;
import com.pelladex.intview.exceptions.FieldValueException;

import java.text.DecimalFormatSymbols;
import java.text.ParseException;

/**
 * Gestione delle maschere di editing per i campi dei file video (basata su {@link AS400NumberFormat}).
 * 1) converte il valore numerico in una stringa da visualizzare in base alla maschera
 * 2) riconverte la stringa del campo in un valore numerico
 */
public class VideoFieldEditMask {


	private VideoFieldEditMaskType maskType = null;

	/**
	 * Formatta un input numerico per la visualizzazione su video
	 */
	private AS400NumberFormat formatter = null;

	/**
	 * Riconverte una stringa formattata in un numero
	 */
	private AS400NumberFormat reverseFormatter = null;

	/**
	 * Lunghezza del campo formattato
	 */
	private int formattedLen = 0;
	
	
	/**
	 * Costruttore di default
	 */
	public VideoFieldEditMask() {
		localInit();
	}
	
	/**
	 * Inizializzazioni
	 */
	private void localInit() {
		maskType = null;
		formatter = null;
		reverseFormatter = null;
		formattedLen = 0;
	}

	/**
	 * Imposta il tipo di maschera predefinito. Per una maschera da stringa si usa {@link #setMaskType(String)}
	 * 
	 * @param valueType Tipo di maschera (predefinito o {@link VideoFieldEditMaskType#NONE})
	 * @param length Numero di cifre del valore
	 * @param decimalPos Numero di decimali del valore numerico
	 */
	public void setMaskType(VideoFieldEditMaskType valueType, int length, int decimalPos) {
		maskType = valueType;
		
		// Each branch below appends the integer part of the pattern and sets formattedLen to the
		// width of the integer part plus any minus sign; the decimal part is added after the
		// chain.
		StringBuffer pattern = new StringBuffer();

		if (this.maskType == VideoFieldEditMaskType.DATE) {
			pattern.append("##/##/##");
			this.formattedLen = 8;
		} else if (this.maskType == VideoFieldEditMaskType.ZERO_SUPPRESS) {
			pattern = pattern.append("#");
			this.formattedLen = length;
		} else if (this.maskType == VideoFieldEditMaskType.DECIMAL_MINUS) {
			pattern.append("0");
			this.formattedLen = length + 1;
		} else if (this.maskType == VideoFieldEditMaskType.DECIMAL_MINUS_LEFT) {
			pattern.append("0");
			this.formattedLen = length + 1;
		} else if (this.maskType == VideoFieldEditMaskType.DECIMAL_NOMINUS) {
			pattern.append("0");
			this.formattedLen = length;
		} else if (this.maskType == VideoFieldEditMaskType.DECIMAL_MINUS_SEPARATOR) {
			pattern.append("#,##0");
			// Grouping separators are counted on the integer digits. Example: length 7, decimalPos
			// 2 gives 5 integer digits, so 7 + 1 + 5/3 = 9 before the decimal point is added.
			this.formattedLen = length + 1 + (length - decimalPos) / 3;
			// When the integer digit count is an exact multiple of 3, dividing by 3 counts one
			// separator too many. Example: 6 integer digits need 1 separator, not 2.
			if ((length - decimalPos) % 3 == 0) {
				this.formattedLen--;
			}
		} else if (this.maskType == VideoFieldEditMaskType.DECIMAL_MINUS_SEPARATOR_LEFT) {
			pattern.append("#,##0");
			this.formattedLen = length + 1 + (length - decimalPos) / 3;
			if ((length - decimalPos) % 3 == 0) {
				this.formattedLen--;
			}
		} else if (this.maskType == VideoFieldEditMaskType.DECIMAL_NOMINUS_SEPARATOR) {
			pattern.append("#,##0");
			this.formattedLen = length + (length - decimalPos) / 3;
			if ((length - decimalPos) % 3 == 0) {
				this.formattedLen--;
			}
		} else if (this.maskType == VideoFieldEditMaskType.NONE) {
			this.formattedLen = length;
			// This builds a fixed pattern of zeros with the point placed so that exactly
			// decimalPos zeros follow it. Example: length 5, decimalPos 2 gives "000.00" with
			// formattedLen 6; length 2, decimalPos 2 gives ".00" with formattedLen 3.
			for (int i = 0; i < length; i++) {
				// il punto decimale aumenta di 1 la lunghezza formattata
				if (decimalPos > 0 && length - i == decimalPos) { 
					this.formattedLen++;
					pattern.append(".");
				}
				pattern.append("0");
			}
		}

		// The decimal point and decimal zeros are added here for every DECIMAL_* mask. NONE has
		// already placed its point inside the loop above.
		if (decimalPos > 0 && (this.maskType == VideoFieldEditMaskType.DECIMAL_MINUS
				|| this.maskType == VideoFieldEditMaskType.DECIMAL_MINUS_LEFT
				|| this.maskType == VideoFieldEditMaskType.DECIMAL_NOMINUS
				|| this.maskType == VideoFieldEditMaskType.DECIMAL_MINUS_SEPARATOR
				|| this.maskType == VideoFieldEditMaskType.DECIMAL_MINUS_SEPARATOR_LEFT
				|| this.maskType == VideoFieldEditMaskType.DECIMAL_NOMINUS_SEPARATOR)) {

			pattern.append(".");
			this.formattedLen++;
			
			for (int i = 0; i < decimalPos; i++) {
				pattern.append("0");
			}

		}

		// The pattern must be complete before this call, because both formatters are built from
		// it.
		setMaskType(valueType, pattern.toString());
	}
	
	/**
	 * Imposta una maschera {@link VideoFieldEditMaskType#CUSTOM} a partire da una stringa delimitata
	 * 
	 * @param editWord Maschera (il primo e l'ultimo carattere sono delimitatori)
	 */
	public void setMaskType(String editWord) {
		boolean inidec = false;
		// The first and last characters are delimiters, so the mask must be at least 2 characters
		// long.
		char[] value = editWord.substring(1, editWord.length()-1).toCharArray(); // tolgo primo e ultimo carattere
		for (int i=0; i<value.length; i++) {
			// Once the decimal separator has been seen, every blank becomes a forced digit. Before
			// it, the mask's first character decides whether a blank becomes '0' or '#'.
			if (value[i] == ' ' && inidec) {
				value[i] = '0';
			} else if (value[i] == ' ' && value[0] != '0') {
				value[i] = '#';
			} else if (value[i] == ' ' && value[0] == '0') {
				value[i] = '0';
			} else if (value[i] == '.') {
				value[i] = ',';
			} else if (value[i] == ':') {
				value[i] = ',';
			} else if (value[i] == ',') {
				value[i] = '.';
				inidec = true;
				// The digit just before the decimal point is forced to '0', so values below 1 keep
				// a leading zero.
				if (i > 0 && value[i-1] == '#') value[i-1] = '0';
			}
		}
		this.maskType = VideoFieldEditMaskType.CUSTOM;
		setMaskType(maskType, new String(value));
		// This is set after the formatters are built and counts the pattern characters between the
		// delimiters.
		this.formattedLen = value.length;
	}

	/**
	 * Imposta i formattatori in base al tipo
	 * 
	 * @param valueType Tipo di maschera 
	 * @param pattern Pattern della maschera
	 */
	private void setMaskType(VideoFieldEditMaskType valueType, String pattern) {
		// The symbols come from the client locale, so the actual separator characters depend on
		// it.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(IntViewEnvironment.getClientLocale());

		formatter = new AS400NumberFormat(pattern, dfs);
		reverseFormatter = new AS400NumberFormat(pattern, dfs);
		// Parsing to BigDecimal keeps decimal digits exact instead of going through double.
		reverseFormatter.setParseBigDecimal(true); // Per usare BigDecimal
		
		if (valueType == VideoFieldEditMaskType.ZERO_SUPPRESS
        || valueType == VideoFieldEditMaskType.DECIMAL_NOMINUS
        || valueType == VideoFieldEditMaskType.DECIMAL_NOMINUS_SEPARATOR) {
    		// With an empty negative prefix and suffix, a negative value prints without any sign.
    		formatter.setNegativePrefix("");
    		formatter.setNegativeSuffix("");
    	}
    	
    	if (valueType == VideoFieldEditMaskType.DECIMAL_MINUS_LEFT
        || valueType == VideoFieldEditMaskType.DECIMAL_MINUS_SEPARATOR_LEFT) {
    		// The *_LEFT masks print the minus sign before the number.
    		formatter.setNegativePrefix("-");
    		formatter.setNegativeSuffix("");
    	}
	}

	/**
	 * Converte la stringa ricevuta da video in valore numerico interpretato con la maschera
	 * @param input Stringa ricevuta
	 * @return Numero
	 * @throws FieldValueException Se il valore non è numerico
	 */
	public Number getNumberFromString(String input) throws FieldValueException {
		
		try {

			// Se vuoto il valore è zero
			if (input == null || input.trim().isEmpty()) {
				// An empty or null field counts as zero and is never a parse error.
				input = "0";
			}

			return reverseFormatter.parse(input);

		} catch (ParseException pe) {
			throw new FieldValueException(ExceptionType.ERROR,  Messages.getString("error.video.fldnumerr"), pe);

		}
	}
	
	/**
	 * Converte un valore numerico nella stringa da visualizzare secondo la maschera
	 * @param value Valore numerico
	 * @return Stringa formattata (vuota se il valore è zero)
	 * @throws FieldValueException Se il valore non è formattabile
	 */
	public String getStringFromNumber(Number value) throws FieldValueException {
		
		try {

			// Il valore zero viene visualizzato vuoto
			if (value.doubleValue() == 0) return "";
			return formatter.format(value);

		} catch (IllegalArgumentException e) {
			throw new FieldValueException(ExceptionType.ERROR,  Messages.getString("error.video.fldnumerr"), e);

		}
	}
	
	/**
	 * Restituisce la lunghezza dopo la formattazione
	 * @return Lunghezza dopo la formattazione
	 */
	public int getFormattedLen() {
		return this.formattedLen;
	}

}
