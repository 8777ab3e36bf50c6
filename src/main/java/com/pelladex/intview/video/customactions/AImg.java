package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.views.CustImageViewer;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Azione. Visualizza delle immagini in una finestra di visualizzazione.<br>
 * 
 * Visualizza i file trovati nella directory {@link #path} chiamati {@link #name} con estensione {@link #ext}.<br>
 * Se {@link #regex} è vero visualizza tutti i file corrispondenti all'espressione regolare {@link #name}.
 * Se anche {@link #scanSubdir} è vero cerca anche nelle sottodirectory, altrimenti cerca solo nella directory
 * {@link #path}<br>
 * 
 * Sono riconosciuti i seguenti macrovalori:
 * <ul>
 *  <li>$FIELD$: Contenuto del campo attuale
 * 	<li>$LIBFILE$: Nome della libreria del file video
 *  <li>$ENV_IMAGES_PATH$: Percorso per le immagini impostato nell'extension manager
 * </ul>
 */
public class AImg extends GenericCustomAction {


	/**
	 * Percorso
	 */
	private String path = null;

	/**
	 * Estensione
	 */
	private String ext = null;

	/**
	 * Nome
	 */
	private String name = null;

	/**
	 * Se vero {@link #name} è un'espressione regolare
	 */
	private boolean regex = false;

	/**
	 * Se vero con {@link #regex} visualizza anche i file nelle sottodirectory
	 */
	private boolean scanSubdir = false;

	/**
	 * Se l'immagine può essere salvata
	 */
	private boolean save = false;

	/**
	 * Element 0 is the localized "automatic" entry and means any or all supported extensions. The
	 * real extensions start at index 1.
	 */
	public static final String[] SUPPORTED_IMAGES = {
		Messages.getString("text.video.automatic"), "jpg", "bmp", "ico", "jpeg", "gif", "png", "tiff", "tif", "pdf", "doc"
	};

	/**
	 * This static field is rewritten by every constructor call. It must stay sorted, because
	 * cleanText uses a binary search on it.
	 */
	private static char[] INVALID_FIELD_CHARS = null;
	
	private int iniSubstring = 0;
	private int endSubstring = 0;

	public AImg(VideoField videoField) {
		super(videoField);
		path = null;
		ext = null;
		name = null;
		regex = false;
		scanSubdir = false;
		save = false;
		char [] c = {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};
		// Ordinato per la ricerca binaria
		Arrays.sort(c);
		INVALID_FIELD_CHARS = c;
	}

	@Override
	/**{@inheritDoc}*/
	public void loadParameters(String parms) throws IntViewException {
		if (parms != null) {
			// The format is path;name;ext;ini;end, optionally followed by regex;subdir;save. The
			// first five are required.
			String[] s = parms.split(";");
			if (s.length < 5) throw new ActionException(ExceptionType.ERROR, 
					String.format(Messages.getString("error.video.parmsmalformed"), getSymbolicName()), null);
			this.path = s[0];
			this.name = s[1];
			this.ext = s[2];
			try {
				// A non-numeric start or end value is reported as malformed parameters.
				this.iniSubstring = new Integer(s[3]);
				this.endSubstring = new Integer(s[4]);
			} catch (Exception e) {
				throw new ActionException(ExceptionType.ERROR, 
						String.format(Messages.getString("error.video.parmsmalformed"), getSymbolicName()), e);
			}
			if (s.length > 5) this.regex = Boolean.parseBoolean(s[5]);
			if (s.length > 6) this.scanSubdir = Boolean.parseBoolean(s[6]);
			if (s.length > 7) this.save = Boolean.parseBoolean(s[7]);
		}
	}

	@Override
	/**{@inheritDoc}*/
	public boolean startAction() throws IntViewException {
		try {
			Control cntrl = videoField.getCustomWidgetAttached().getInternalWidget();
			String imagePath = null;
			String rg= null;
			// In regex mode the path is only a directory and name is matched against the file
			// names. Otherwise name is appended to the path.
			if (regex) {
				imagePath = path + File.separator;
				rg = name;
			} else {
				imagePath = path + File.separator + name;
				rg = "";
			}

			VideoFile vf = this.getVideoField().getFather().getFather();
			imagePath = imagePath.replace("$LIBFILE$", vf.getFileLibName());

			// Sostituisco $FIELD$ con il valore del campo
			if (imagePath.contains("$FIELD$") || rg.contains("$FIELD$")) {
				
				String txt = "";
				if (cntrl instanceof Text) {
					txt = ((Text)cntrl).getText();
				}  else if (cntrl instanceof Label) {
					txt = ((Label)cntrl).getText();
				}

				// Senza sottostringa elimino solo i caratteri non ammessi, altrimenti pulisco la sottostringa
				if (this.iniSubstring == 0 && this.endSubstring ==0) {
					txt = cleanText(txt);
				} else {
					txt = cleanText(substringName(txt));
				}
				
				// The field text has its invalid filename characters removed before it goes into
				// the path or the regex. In the regex it is quoted, so it matches literally.
				imagePath = imagePath.replace("$FIELD$", txt);
				rg = rg.replace("$FIELD$", Pattern.quote(txt));
			}

			if (imagePath.contains("$ENV_IMAGES_PATH$")) {
				String txt = vf.getManager().getManager().getManager().getExtensionMgr().getEnvImagesPath();
				if (txt != null) {
					imagePath = imagePath.replace("$ENV_IMAGES_PATH$", txt);
				}
			}

			File[] files = null;
			if (!regex) {
				files = loadExtension(imagePath, ext);
			} else {
				files = loadFiles(imagePath, ext, rg, scanSubdir);
			}

			CustImageViewer civ = new CustImageViewer(cntrl.getShell());
			return civ.open(files, save, imagePath);
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.video.imgview"), e);
		}
	}


	/**
	 * Carica una lista di immagini (in base all'espressione regolare)
	 * @param imagePath Directory di ricerca
	 * @param extension Estensione (se uguale a {@code SUPPORTED_IMAGES[0]} accetta ogni estensione)
	 * @param nameRegex Espressione regolare
	 * @param includeSubdirs Se vero cerca anche nelle sottodirectory
	 * @return File trovati
	 * @throws ActionException Errore generico
	 */
	private File[] loadFiles(String imagePath, String extension, String nameRegex, boolean includeSubdirs) throws ActionException {
		// The walk depth is 1 when subdirectories are off, which means only the direct
		// children of imagePath. The walk is closed with the try, releasing its directory handles.
		try (Stream<Path> walk = Files.walk(Paths.get(imagePath),
					includeSubdirs ? Integer.MAX_VALUE : 1,
							FileVisitOption.FOLLOW_LINKS)) {
			return walk
					.filter(path -> Files.isRegularFile(path))
					.filter(path -> { 
						String fileName = path.getFileName().toString();
						// The extension check is case-sensitive here, unlike in loadExtension.
						if (!fileName.matches(nameRegex) || !(extension.equals(SUPPORTED_IMAGES[0]) || fileName.endsWith(extension))) {
							return false;
						} else {
							return true;
						}
					})
					.map(path -> path.toFile())
					.collect(Collectors.toList())
					.toArray(new File[0]);
		} catch (NoSuchFileException nsfe) {  
			// A missing directory is not an error when saving is allowed, because the viewer can
			// create the image.
			if (this.save) return new File[0];
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.video.imgview"), nsfe);
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.video.imgview"), e);
		}
	}

	

	

	/**
	 * Elimina i caratteri non permessi nei nomi dei file
	 * @param text Nome del file
	 * @return Nome pulito
	 * @throws Exception Errore generico
	 */
	private String cleanText(String text) throws Exception {
		StringBuffer sb = new StringBuffer();
		char[] chs = text.toCharArray();
		for (char c : chs) {
			if (Arrays.binarySearch(INVALID_FIELD_CHARS, c) >= 0) continue;
			sb.append(c);
		}
		return sb.toString();
	}


	/**
	 * iniSubstring is the number of characters cut from the start and endSubstring the number cut
	 * from the end. Example: "ABC123", ini 1, end 2 gives "BC1". An empty result is returned when
	 * the cuts overlap.
	 */
	private String substringName(String txt) {
		if (txt == null) return null;
		int l = txt.length();
		if (l == 0) return txt;
		int i = 0;
		if (this.iniSubstring != 0) i = this.iniSubstring;
		if (this.endSubstring != 0) l = l-this.endSubstring;
		if (i >= l) return "";
		return txt.substring(i, l);
	}

	/**
	 * Restituisce i file dell'immagine
	 * @param imagePath Percorso dell'immagine senza estensione (o directory da cui prendere tutte le immagini)
	 * @param extension Estensione (se uguale a {@code SUPPORTED_IMAGES[0]} cerca tra le estensioni supportate)
	 * @return Vettore di file. Se vuoto e non si può salvare lancia eccezione
	 * @throws Exception Errore generico
	 */
	private File[] loadExtension(String imagePath, String extension) throws Exception {
		// With an explicit extension, one file is returned without checking that it exists.
		if (!extension.equals(SUPPORTED_IMAGES[0])) return new File[] {new File(imagePath + "." + extension)};
		File[] files = null;
		File dir = new File(imagePath);
		if (dir.exists() && dir.isDirectory()) {
			files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (!pathname.isFile()) return false;
					String name = pathname.getName().toLowerCase(); 
					for (int i=1; i< SUPPORTED_IMAGES.length; i++) {
						if (name.endsWith("." + SUPPORTED_IMAGES[i])) return true;
					}
					return false;
				}});
		} else {
			// In this branch imagePath must contain a separator, since lastIndexOf returns -1
			// otherwise. The file name is then matched against each supported extension, ignoring
			// case.
			int i = imagePath.lastIndexOf(File.separatorChar);
			final String p = imagePath.substring(0, i);
			final String fn = imagePath.substring(i+1);
			File f = new File(p);
			files = f.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String entryName) {
					for (int i=1; i< SUPPORTED_IMAGES.length; i++) {
						if (entryName.equalsIgnoreCase(fn + "." + SUPPORTED_IMAGES[i])) return true;
					}
					return false;
				}});
		}
		// Directory inesistente o non leggibile
		if (files == null) files = new File[0];
		// An empty result is acceptable only when saving is allowed. Otherwise it is a WARNING.
		if (files.length == 0 && save) return files;
		if (files.length == 0) {
			throw new ActionException(ExceptionType.WARNING, String.format(Messages.getString("default.error.filenotfound"), imagePath), null);
		}
		return files;
	}

	public static String getSymbolicName() {
		return Messages.getString("text.video.imgshow");
	}

	public synchronized static GenericCustomActionEditor getEditor() {
		return new AImgEditor();
	}
}
