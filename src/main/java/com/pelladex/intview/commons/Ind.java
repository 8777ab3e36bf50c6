/*
 * Holds a fixed set of on/off indicators and converts them to and from character form. The
 * constructor sizes the array by type: 99 slots for NORMAL and 24 for COMMAND. Every accessor then
 * reads or writes that one array. Byte indexes are zero-based, while string indexes pass through
 * cvtStringIndex, which turns a one-based number into a slot. COMMAND indicators can also be
 * exchanged as a single key letter instead of a '1'/'0' string, and evaluate tests an AND/OR
 * expression against the current slots.
 */
package com.pelladex.intview.commons;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IndType;
import com.pelladex.intview.exceptions.IndicatorsException;

/**
 * IntView indicators handler.
 *
 */
public class Ind {

    private IndType type = null;
    private boolean ind[] = null;

    // Command key letters, one per command indicator ('O' is not used).
    private static char COMMAND_MAPPING[] = {
        'A', 'B', 'C', 'D', 'E',
        'F', 'G', 'H', 'I', 'J',
        'K', 'L', 'M', 'N', 'P',
        'Q', 'R', 'S', 'T', 'U',
        'V', 'W', 'X', 'Y'};

    /**
     * Constructs this class
     */
    public Ind(IndType type) {
        this.type = type;
        localInit();
    }

    private void localInit() {

        switch (type) {
            case NORMAL:
                ind = new boolean[99];
                break;
            case COMMAND:
                ind = new boolean[24];
                break;
        }
    }

    /**
     * In single-letter mode only inds[0] is read: the slot whose letter matches becomes true and
     * all others become false. For example, 'P' sets slot 14 because 'O' is absent from the
     * mapping, and a letter that matches nothing clears every slot.
     */
    public void setInds(char inds[], boolean legacy) {

        if (type != IndType.COMMAND || legacy) {
            this.setInds(inds);
            return;
        }

        for (int i = 0; i < ind.length && i < COMMAND_MAPPING.length; i++) {

            if (inds[0] == COMMAND_MAPPING[i]) {
                ind[i] = true;
            } else {
                ind[i] = false;
            }
        }
    }

    /**
     * Positions past inds.length keep their old value, and an input longer than the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setInds(char inds[]) {

        for (int i = 0; i < inds.length; i++) {
            if (inds[i] == '1') {
                this.ind[i] = true;
            } else {
                this.ind[i] = false;
            }
        }
    }

    public void setInd(char in, byte index) {

        if (in == '1') {
            this.ind[index] = true;
        } else {
            this.ind[index] = false;
        }
    }

    public void setInd(char in, String index) throws IndicatorsException {

        if (in == '1') {
            this.ind[cvtStringIndex(index)] = true;
        } else {
            this.ind[cvtStringIndex(index)] = false;
        }
    }

    public char[] getInds(boolean legacy) {

        if (type != IndType.COMMAND || legacy) {
            return this.getInds();
        }

        // Returns the letter of the lowest set slot only, or a blank when no slot is set.
        for (int i = 0; i < ind.length && i < COMMAND_MAPPING.length; i++) {

            if (ind[i]) {
                return new char[]{COMMAND_MAPPING[i]};
            }
        }

        return new char[]{' '};
    }

    public char[] getInds() {
        char inds[] = new char[this.ind.length];

        for (int i = 0; i < this.ind.length; i++) {
            if (this.ind[i] == true) {
                inds[i] = '1';
            } else {
                inds[i] = '0';
            }
        }

        return inds;
    }

    public char getInd(byte index) {

        if (this.ind[index] == true) {
            return '1';
        } else {
            return '0';
        }
    }

    public char getInd(String index) throws IndicatorsException {

        if (this.ind[cvtStringIndex(index)] == true) {
            return '1';
        } else {
            return '0';
        }
    }

    /**
     * For COMMAND the first two characters are skipped, so a four-character value ending in "05"
     * gives slot 4, as "05" does for NORMAL. A null or non-numeric value becomes an
     * IndicatorsException, while the range is left to the array access.
     */
    private int cvtStringIndex(String index) throws IndicatorsException {

        try {
            if (type == IndType.COMMAND) {
                return Integer.parseInt(index.substring(2)) - 1;
            }

            return Integer.parseInt(index) - 1;

        } catch (Exception e) {
            throw new IndicatorsException(ExceptionType.ERROR, Messages.getString("error.commons.ind.malformed"), e);
        }
    }

    /**
     * Evaluates an indicator expression made of 3-character groups: an optional 'N' followed by the indicator
     * number, or " OR" to start a new alternative.
     */
    public boolean evaluate(String evInd) throws IndicatorsException {

        // Trace "N01 02 OR 03": the groups are "N01", " 02", " OR" and " 03". If slot 0 is off and
        // slot 1 on, the first alternative is true and the method returns at " OR". Once isTrue is
        // false, the remaining groups are skipped until an " OR" resets it. An empty string yields
        // true, and a length that is not a multiple of three fails in substring and is rethrown as
        // IndicatorsException.
        boolean isTrue = true;

        try {
            for (int i = 0; i < evInd.length(); i = i + 3) {

                String v = evInd.substring(i, i + 3);

                if (v.equals(" OR") && isTrue) {
                    return isTrue;
                } else if (v.equals(" OR")) {
                    isTrue = true;
                } else if (isTrue) {
                    if (v.substring(0, 1).equals("N")) {
                        isTrue &= !ind[cvtStringIndex(v.substring(1))];
                    } else {
                        isTrue &= ind[cvtStringIndex(v.substring(1))];
                    }
                }
            }

            return isTrue;
        } catch (final Exception e) {
            throw new IndicatorsException(ExceptionType.ERROR, Messages.getString("error.commons.ind.malformed"), e);
        }
    }
}
