package com.pelladex.pdf;

/**
 * Fabbrica degli oggetti PDF: costruisce le classi PDF legandole ai parametri
 * comuni del documento (numerazione oggetti e immagini, dimensioni di griglia).
 */
public class PDFFactory {

	/**
	 * parametri del documento condivisi da tutti gli oggetti della fabbrica
	 */
	private final PDFParms parms;

	/**
	 * Costruttore della fabbrica
	 * 
	 * @param parms
	 *            parametri del documento
	 */
	public PDFFactory(PDFParms parms) {
		super();
		// Every object built by this factory shares these parameters, so the object and image
		// counters count across the whole document.
		this.parms = parms;
	}

	/**
	 * Restituisce i parametri del documento
	 */
	public PDFParms getParms() {
		return parms;
	}

	/**
	 * Costruisce un oggetto PDF della classe indicata, che deve avere un costruttore
	 * pubblico con la sola fabbrica come parametro.
	 * 
	 * @param clazz
	 *            classe dell'oggetto da costruire
	 * @return oggetto costruito e legato a questa fabbrica
	 */
	public <T extends PDFClass> T buildPDFClass(Class<T> clazz) {
		try {
			// Needs a public constructor that takes only a PDFFactory. A missing constructor, an
			// abstract class, or an exception thrown by the constructor all surface as
			// IllegalStateException, with the cause attached.
			return clazz.getConstructor(PDFFactory.class).newInstance(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Impossibile costruire " + clazz.getName(), e);
		}
	}

	/**
	 * Restituisce la fabbrica che ha costruito l'oggetto
	 * 
	 * @param obj
	 *            oggetto PDF
	 */
	public static PDFFactory getFactory(PDFClass obj) {
		return obj.getInnerFactory();
	}
}
