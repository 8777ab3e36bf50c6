/*
 * Lists spooled files and presents them in an order chosen by a PrintSortOrder. sort builds one
 * string key per spooled file and insertion-sorts the keys, carrying each file's original list
 * position along in arr. getObject then turns a sorted row back into that original position. sort
 * reads size() and getObjects(), so it reflects the list's current contents and must run before
 * getObject.
 */
package com.pelladex.print;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.PrintObject;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.SpooledFileList;
import com.pelladex.pdf.enumerations.PrintSortOrder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;

public class SortedSpoolList extends SpooledFileList {

	private static final long serialVersionUID = 1L;

	/**
	 * Permutation where arr[row] is the original list index shown at sorted position row.
	 */
	private int arr[];

	public SortedSpoolList(AS400 sys) {
		super(sys);
	}

	/**
	 * Fills the identity mapping, e.g. size 3 gives {0,1,2}, so each row starts out pointing at
	 * itself.
	 */
	public void setArr(int size) {
		// Initialize the array according to size
		arr = new int[size];
		for (int i = 0; i < size; i++) {
			arr[i] = i;
		}

	}

	@SuppressWarnings("incomplete-switch")
	public void sort(PrintSortOrder pos) {

		// Zero-pads to eight digits so page counts compare numerically as strings, e.g. 9 becomes
		// "00000009" and sorts before "00000012".
		DecimalFormat df = new DecimalFormat("00000000");
		setArr(size());

		Enumeration enumer = super.getObjects();// tutti i print del job
		String keys[] = new String[size()];// chiavi per l'ordinamento

		// Position in enumeration order, which is the original index that arr starts with.
		int conta = 0;
		while (enumer.hasMoreElements()) {

			SpooledFile splf = (SpooledFile) enumer.nextElement();
			String key = "";

			switch(pos) {
			case printEN:

				key = splf.getName();
				keys[conta] = key;

				break;
			case jobEN:

				key = splf.getJobName();
				keys[conta] = key;

				break;
			case jobNumberEN:

				key = splf.getJobNumber();
				keys[conta] = key;

				break;
			case userEN:

				key = splf.getJobUser();
				keys[conta] = key;

				break;

			case dateEN:

				try {
					key = splf.getStringAttribute(34);
					keys[conta] = key;
				} catch (Exception e) {
					// A failed read yields an empty key, which sorts ahead of every non-empty key.
					key = "";
					keys[conta] = key;
				}
				;

				break;

			case holdEN:

				try {
					if (splf.getStringAttribute(57).equals("*YES")) {
						key = "si";
					} else
						key = "no";
				} catch (Exception e) {
					// A failed read is treated as not held.
					key = "no";
				}
				;

				keys[conta] = key;

				break;

			case queueEN:

				try {
					key = splf.getStringAttribute(-6);
				} catch (Exception e) {
					key = "";
				}
				;

				keys[conta] = key;

				break;

			case printNumberEN:

				try {

					NumberFormat f = NumberFormat.getInstance();

					key = Integer.toString(splf.getNumber());
					long l = Long.parseLong(key);
					// Equal-width padding, with the locale's grouping, keeps string order matching
					// numeric order.
					f.setMinimumIntegerDigits(10);
					key = f.format(l);
					keys[conta] = key;

				} catch (Exception e) {
					key = "";
					keys[conta] = key;
				}

				break;

			case dataEN:

				try {
					key = splf.getStringAttribute(116);

				} catch (Exception e) {
					key = "";
				}
				keys[conta] = key;

				break;

			case pageEN:

				try {
					key = df.format(splf.getIntegerAttribute(111));
				} catch (Exception e) {
					key = "";
				}

				keys[conta] = key;

				break;

			case messageEN:

				try {
					key = splf.getMessage().getText();
				}

				catch (Exception e) {
					key = "";
				}

				keys[conta] = key;

				break;
			}

			conta++;
		}

		// insertion sort on the keys, moving the original indexes along with them
		for (int i = 1; i < arr.length; i++) {

			String k = keys[i];
			int z = arr[i];

			int j = i - 1;

			// The strict comparison leaves equal keys in their original relative order.
			while (j >= 0 && keys[j].compareTo(k) > 0) {

				keys[j + 1] = keys[j];
				arr[j + 1] = arr[j];
				j = j - 1;
			}

			keys[j + 1] = k;
			arr[j + 1] = z;
		}
	}

	// maps the sorted row to the original position in the list
	@Override
	public PrintObject getObject(int row) {
		// Translates the sorted row into the underlying list index.
		return super.getObject(arr[row]);
	}

}
