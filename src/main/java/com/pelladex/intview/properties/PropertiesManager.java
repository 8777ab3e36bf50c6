/*
 * Holds the display settings in three ordered maps (per-attribute video settings, environment
 * settings and five numbered multi-session slots) and converts them to and from a
 * java.util.Properties. The constructor creates the map entries up front, so loading only
 * overwrites settings on existing entries and never adds keys. Video and multi-session keys are
 * built from a prefix plus fixed suffixes, and storing writes the same key names back. Color and
 * font keys are removed when their value is null. close releases the resources held by every
 * entry.
 */
package com.pelladex.intview.properties;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.EnvironmentPropertyType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.IntViewEnvironment;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class PropertiesManager {
	
	/**
	 * Keyed by attribute type in enum declaration order, holding only the attributes accepted by
	 * isVideoProperty.
	 */
	private LinkedHashMap<VideoAttributeType, VideoProperty>             videoProperties     = null;
	private LinkedHashMap<EnvironmentPropertyType, EnvironmentProperty>  envProperties       = null;
	/**
	 * Keyed by slot number 1 to 5. Both multi-session loops index it from 1 to size(), so the keys
	 * must stay contiguous from 1.
	 */
	private LinkedHashMap<Integer, MultiSessProperty>                    multisessProperties = null;
	
	public PropertiesManager() {
		localInit();		
	}
	
	/**
	 * Builds the entry objects that the load, store and close methods later iterate. It must run
	 * before any of them, which the constructor ensures.
	 */
	private void localInit() {
		envProperties = new LinkedHashMap<EnvironmentPropertyType, EnvironmentProperty>();
		// Every enum constant gets a key in declaration order, including those that fall to the
		// default case with a null value.
		for(EnvironmentPropertyType e : EnvironmentPropertyType.values()) {
			EnvironmentProperty ep = null;
			switch(e) {
				case COMMAND    : ep = new CommandProperty();
					              break;
				case APPNAME    : ep = new ApplicationNameProperty();
				                  break;
				case PGMTITLE   : ep = new ProgramTitleProperty();
				                  break;
				case MESSAGE    : ep = new ProgramMessageProperty();
				                  break;
				default         : break;
			}
			envProperties.put(e, ep);
		}
		
		videoProperties = new LinkedHashMap<VideoAttributeType,VideoProperty>();
		for(VideoAttributeType v : VideoAttributeType.values()) {
			if(VideoAttributeType.isVideoProperty(v))
				videoProperties.put(v, new VideoProperty(v));
		}

		multisessProperties = new LinkedHashMap<Integer,MultiSessProperty>();
		for(int sess = 1; sess <= 5; sess++)
			multisessProperties.put(sess, new MultiSessProperty());
	}
	
	/**
	 * The three loaders run in order inside one try block. Any exception, such as a
	 * NumberFormatException from a non-numeric color component, is wrapped in a DataException.
	 * Entries updated before the failure keep their new values.
	 */
	public void loadFromProperties(Properties pr, Device dev) throws IntViewException {
		try {
			loadVideoProps(pr, dev);
			loadEnvProps(pr, dev);
			loadMultiSessProps(pr, dev);
		} catch(Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.properties.load"), e);
		}
	}
	
	private void loadVideoProps(Properties pr, Device dev) throws Exception {
	  
		for(VideoProperty p : videoProperties.values()) {
			// The description is the key prefix: a description D yields keys such as
			// "D.background.color.r". Attributes without a description are neither loaded nor
			// stored.
			String key = VideoAttributeType.getPropertyDescription(p.getAttributeType());
			if(key == null) continue;
			
			String bcr = pr.getProperty(key+".background.color.r");
			String bcg = pr.getProperty(key+".background.color.g");
			String bcb = pr.getProperty(key+".background.color.b");
			String fcr = pr.getProperty(key+".foreground.color.r");
			String fcg = pr.getProperty(key+".foreground.color.g");
			String fcb = pr.getProperty(key+".foreground.color.b");
			String grr = pr.getProperty(key+".gradient.color.r");
			String grg = pr.getProperty(key+".gradient.color.g");
			String grb = pr.getProperty(key+".gradient.color.b");
			String fn  = pr.getProperty(key+".font.name");
			String fh  = pr.getProperty(key+".font.height");
			String fs  = pr.getProperty(key+".font.style");
			String enb = pr.getProperty(key+".enabled");
			String vis = pr.getProperty(key+".visible");
			String bor = pr.getProperty(key+".border");
			String rsz = pr.getProperty(key+".fixed");
			String statspan = pr.getProperty(key+".statspan");
			String pos = pr.getProperty(key+".position");
			String img = pr.getProperty(key+".background.image");
			
			// A color or font is applied only when all three of its keys are present. A partial
			// set leaves the entry unchanged, while a non-numeric value throws and ends the whole
			// load.
			if(bcr != null && bcg != null && bcb != null)
				p.setBackgroundColor(VideoBuilder.getColor(dev, Integer.parseInt(bcr), Integer.parseInt(bcg), Integer.parseInt(bcb)));
			if(fcr != null && fcg != null && fcb != null)
				p.setForegroundColor(VideoBuilder.getColor(dev, Integer.parseInt(fcr), Integer.parseInt(fcg), Integer.parseInt(fcb)));
			if(grr != null && grg != null && grb != null)
				p.setGradientColor  (VideoBuilder.getColor(dev, Integer.parseInt(grr), Integer.parseInt(grg), Integer.parseInt(grb)));
			if(fn != null && fh != null && fs != null)
				p.setTextFont       (VideoBuilder.getFont (dev, new FontData(fn, Integer.parseInt(fh), Integer.parseInt(fs))));
			// An empty value means no image, matching the empty string that storeVideoProps writes
			// for a null URL. The URL is recorded before loading is tried.
			if(img != null && !img.isEmpty()) {
				p.setBackgroundImageUrl(img);
				try {
					// Looks first on the system class path, then treats the text as a file path.
					URL resource = ClassLoader.getSystemResource(img);
					if(resource == null)
						resource = new File(img).toURI().toURL();
					if(resource != null)
						p.setBackgroundImage(VideoBuilder.loadImage(dev, resource, img));
				} catch(Exception e) {}
			}

			// Boolean.parseBoolean gives true only for "true" in any letter case, and false for
			// any other text. Absent keys leave the current value in place.
			if(enb != null)
				p.setEnabled    (Boolean.parseBoolean(enb));
			if(vis != null)
				p.setVisible    (Boolean.parseBoolean(vis));
			if(bor != null)
				p.setBorder     (Boolean.parseBoolean(bor));
			if(rsz != null)
				p.setFixedLayout(Boolean.parseBoolean(rsz));
			if(pos != null)
				p.setPosition   (Boolean.parseBoolean(pos));
			if(statspan != null)
				p.setStatsPanel(Boolean.parseBoolean(statspan));
		}
	}
	
	private void loadEnvProps(Properties pr, Device dev) throws Exception {
		for(EnvironmentProperty p : envProperties.values())
			p.loadProperties(pr);

	}
	
	private void loadMultiSessProps(Properties pr, Device dev) throws Exception {
			
		for(int i = 1; i <= multisessProperties.size(); i++) {
			
			// Per-slot keys end with the slot number; slot 3 reads "Multisessione.background.r.3".
			String bcr = pr.getProperty("Multisessione.background.r."+i);
			String bcg = pr.getProperty("Multisessione.background.g."+i);
			String bcb = pr.getProperty("Multisessione.background.b."+i);
			// A missing gradient key counts as "false", so every load resets the flag.
			multisessProperties.get(i).setEnableGradient(Boolean.parseBoolean(pr.getProperty("Multisessione.gradiente."+i,"false")));
			
			// The session count uses one key shared by all slots, so every slot receives the same
			// number, or 1 when the key is absent.
			String numsessprop = pr.getProperty("Multisessione.numero");
			if (numsessprop == null)
				multisessProperties.get(i).setNumSess(1);
			else
				multisessProperties.get(i).setNumSess(Integer.valueOf(numsessprop));
			
			// For a web client, the per-slot colors are replaced by a single WebLayout color
			// applied to every slot.
			if(IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
				bcr = pr.getProperty("WebLayout.background.color.r");
				bcg = pr.getProperty("WebLayout.background.color.g");
				bcb = pr.getProperty("WebLayout.background.color.b");
			}

			// Fallback order for the background color: the slot or web color first, then the
			// "Default video" color, then grey (225, 225, 225).
			if(bcr != null && bcg != null && bcb != null)
				multisessProperties.get(i).setBackgroundColor(VideoBuilder.getColor(dev, Integer.parseInt(bcr), Integer.parseInt(bcg), Integer.parseInt(bcb)));
			else {			
				String bcr2 = pr.getProperty("Default video.background.color.r");
				// Only the red key is tested before all three components are parsed.
				if(bcr2 != null) {
					String bcg2 = pr.getProperty("Default video.background.color.g");
					String bcb2 = pr.getProperty("Default video.background.color.b");
					multisessProperties.get(i).setBackgroundColor(VideoBuilder.getColor(dev, Integer.parseInt(bcr2), Integer.parseInt(bcg2), Integer.parseInt(bcb2)));
				} else {
					multisessProperties.get(i).setBackgroundColor(VideoBuilder.getColor(dev, 225, 225, 225));
				}		
			}
		}
	}

	/**
	 * Writes in the same order that loadFromProperties reads, and wraps any failure in a
	 * DataException.
	 */
	public void storeToProperties(Properties pr) throws IntViewException {
		try {
			storeVideoProps(pr);
			storeEnvProps(pr);
			storeMultiSessProps(pr);
		} catch(Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.properties.save"), e);
		}
	}
		
	private void storeVideoProps(Properties pr) throws Exception {	

		for(VideoProperty p : videoProperties.values()) {
			String key = VideoAttributeType.getPropertyDescription(p.getAttributeType());
			if(key == null) continue;
			
			Color bc = p.getBackgroundColor();
			// Removing the keys when the color is null means a later load leaves that setting at
			// its default rather than reviving an old value.
			if(bc != null) {
				pr.setProperty(key+".background.color.r", Integer.toString(bc.getRed()));
				pr.setProperty(key+".background.color.g", Integer.toString(bc.getGreen()));
				pr.setProperty(key+".background.color.b", Integer.toString(bc.getBlue()));
			} else {
				pr.remove(key+".background.color.r");
				pr.remove(key+".background.color.g");
				pr.remove(key+".background.color.b");
			}
			
			Color gc = p.getGradientColor();
			if(gc != null) {
				pr.setProperty(key+".gradient.color.r", Integer.toString(gc.getRed()));
				pr.setProperty(key+".gradient.color.g", Integer.toString(gc.getGreen()));
				pr.setProperty(key+".gradient.color.b", Integer.toString(gc.getBlue()));
			} else {
				pr.remove(key+".gradient.color.r");
				pr.remove(key+".gradient.color.g");
				pr.remove(key+".gradient.color.b");
			}
			
			Color fc = p.getForegroundColor();
			if(fc != null) {
				pr.setProperty(key+".foreground.color.r", Integer.toString(fc.getRed()));
				pr.setProperty(key+".foreground.color.g", Integer.toString(fc.getGreen()));
				pr.setProperty(key+".foreground.color.b", Integer.toString(fc.getBlue()));
			} else {
				pr.remove(key+".foreground.color.r");
				pr.remove(key+".foreground.color.g");
				pr.remove(key+".foreground.color.b");
			}
			
			Font fn = p.getTextFont();
			if(fn != null) {
				// Only the first FontData of the font is written, matching the single FontData
				// that the load builds.
				pr.setProperty(key+".font.name",   fn.getFontData()[0].getName());
				pr.setProperty(key+".font.height", Integer.toString(fn.getFontData()[0].getHeight()));
				pr.setProperty(key+".font.style",  Integer.toString(fn.getFontData()[0].getStyle()));
			} else {
				pr.remove(key+".font.name");
				pr.remove(key+".font.height");
				pr.remove(key+".font.style");
			}
			
			// Flags are written unconditionally, so a stored file always carries all six of them
			// for each described attribute.
			pr.setProperty(key+".enabled",    Boolean.toString(p.isEnabled()));
			pr.setProperty(key+".visible",    Boolean.toString(p.isVisible()));
			pr.setProperty(key+".border",     Boolean.toString(p.isBorder()));
			pr.setProperty(key+".fixed",      Boolean.toString(p.isFixedLayout()));
			pr.setProperty(key+".statspan",   Boolean.toString(p.isStatsPanel()));
			pr.setProperty(key+".position",   Boolean.toString(p.isPosition()));
			// A null URL is stored as "", which loadVideoProps treats as no background image.
			pr.setProperty(key+".background.image", (p.getBackgroundImageUrl() != null ? p.getBackgroundImageUrl() : ""));	
		}
	}
	
	private void storeEnvProps(Properties pr) throws Exception {	
		for(EnvironmentProperty p : envProperties.values())
			p.storeProperties(pr);
	}
	
	private void storeMultiSessProps(Properties pr) throws Exception {
		
		for(int i = 1; i <= multisessProperties.size(); i++) {
			
			MultiSessProperty p = multisessProperties.get(i);
			
			Color bc = p.getBackgroundColor();
			if(bc != null) {
				pr.setProperty("Multisessione.background.r."+i, Integer.toString(bc.getRed()));
				pr.setProperty("Multisessione.background.g."+i, Integer.toString(bc.getGreen()));
				pr.setProperty("Multisessione.background.b."+i, Integer.toString(bc.getBlue()));
			} else {
				pr.remove("Multisessione.background.r."+i);
				pr.remove("Multisessione.background.g."+i);
				pr.remove("Multisessione.background.b."+i);
			}
			
			// Unlike the colors, the gradient flag is always written.
			pr.setProperty("Multisessione.gradiente."+i, Boolean.toString(p.isEnableGradient()));
			// The shared count key is rewritten on each pass, so the value from slot 5, the last
			// one, is the one that remains.
			pr.setProperty("Multisessione.numero", Integer.toString(p.getNumSess()));
		}
	}
		
	/**
	 * Copies the values in map order, which is the enum order of the accepted attributes.
	 * Replacing the array entries does not change the map.
	 */
	public VideoProperty[] getVideoPropertiesArray() {
		VideoProperty[] vp = new VideoProperty[videoProperties.size()];
		int i = 0;
		for(VideoProperty p : videoProperties.values()) {
			vp[i] = p;
			i++;
		}
		return vp;
	}

	public MultiSessProperty[] getMultiSessPropertiesArray() {
		// The values come out in key order, so array index k holds slot k+1.
		return multisessProperties.values().toArray(new MultiSessProperty[multisessProperties.size()]);
	}
	
	/**
	 * Returns the live map. Changes made through it are what storeEnvProps later writes.
	 */
	public LinkedHashMap<EnvironmentPropertyType, EnvironmentProperty> getEnvironmentProperties() {
		return envProperties;
	}
	
	/**
	 * A single try block covers all three loops, so an exception from any entry skips the releases
	 * that follow it and is then discarded.
	 */
	public void close() {
		try {
			for(VideoProperty p : videoProperties.values())
				p.close();
			for(EnvironmentProperty e : envProperties.values())
				e.close();
			for(MultiSessProperty m : multisessProperties.values())
				m.disposeBackgroundColor();
		} catch(Exception e) {}
	}	

	/**
	 * Returns the live map rather than a copy. Entries changed by callers are written by
	 * storeToProperties.
	 */
	public LinkedHashMap<VideoAttributeType, VideoProperty> getVideoProperties() {
		return videoProperties;
	}

	/**
	 * Returns the live map; storeMultiSessProps still expects keys 1 to size().
	 */
	public LinkedHashMap<Integer, MultiSessProperty> getMultiSessProperties() {
		return multisessProperties;
	}
}
