package com.pelladex.intview.properties;

import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.VideoAttributeType;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Aspetto a video di un attributo (campo di input, alta intensita', colore rosso...): colori,
 * font, bordo, visibilita', abilitazione e posizionamento del cursore. La proprieta' del video
 * di default (RECORD_DEFAULT) ha anche il layout fisso, il pannello statistiche e l'immagine di
 * sfondo.
 */
public class VideoProperty {

	private VideoAttributeType attributeType = null;
	private Color backgroundColor = null;
	private Color foregroundColor = null;
	private Color gradientColor = null;
	private Font textFont = null;
	private String backgroundImageUrl = null;
	private Image backgroundImage = null;
	private boolean enabled = true;
	private boolean visible = true;
	private boolean border = false;
	private boolean fixedLayout = false;
	private boolean statsPanel = false;
	private boolean position = false;

	/**
	 * Proprieta' di un attributo. Senza impostazioni un campo non visualizzato (ND) e' nascosto,
	 * uno protetto (PR) non e' modificabile e il posizionamento del cursore (PC) posiziona.
	 * 
	 * @param attributeType VideoAttributeType
	 */
	public VideoProperty(VideoAttributeType attributeType) {
		this.attributeType = attributeType;
		visible = attributeType != VideoAttributeType.FIELD_NOT_DISPLAYED;
		enabled = attributeType != VideoAttributeType.FIELD_PROTECTED;
		// Every other attribute type starts visible, enabled and without cursor positioning; the
		// setters may override any of these later.
		position = attributeType == VideoAttributeType.FIELD_POSITION_CURSOR;
	}

	public VideoAttributeType getAttributeType() {
		return attributeType;
	}

	/**
	 * Descrizione dell'attributo
	 * 
	 * @return String
	 */
	public String getDescription() {
		return VideoAttributeType.getPropertyDescription(attributeType);
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * The color passed becomes owned here, because close() disposes it. A replaced color is not
	 * disposed, so the caller releases the old one.
	 */
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Color getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(Color foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	public Color getGradientColor() {
		return gradientColor;
	}

	public void setGradientColor(Color gradientColor) {
		this.gradientColor = gradientColor;
	}

	public Font getTextFont() {
		return textFont;
	}

	public void setTextFont(Font textFont) {
		this.textFont = textFont;
	}

	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}

	/**
	 * Setting the URL neither loads nor releases backgroundImage; the caller keeps the two in
	 * step.
	 */
	public void setBackgroundImageUrl(String backgroundImageUrl) {
		this.backgroundImageUrl = backgroundImageUrl;
	}

	public Image getBackgroundImage() {
		return backgroundImage;
	}

	/**
	 * The image, like the colors and the font, is disposed by close().
	 */
	public void setBackgroundImage(Image backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isBorder() {
		return border;
	}

	public void setBorder(boolean border) {
		this.border = border;
	}

	public boolean isFixedLayout() {
		return fixedLayout;
	}

	public void setFixedLayout(boolean fixedLayout) {
		this.fixedLayout = fixedLayout;
	}

	public boolean isStatsPanel() {
		return statsPanel;
	}

	public void setStatsPanel(boolean statsPanel) {
		this.statsPanel = statsPanel;
	}

	public boolean isPosition() {
		return position;
	}

	public void setPosition(boolean position) {
		this.position = position;
	}

	/**
	 * Rilascia colori, font e immagine
	 */
	public void close() {
		// References are kept after disposal, so after close() the getters return disposed
		// resources and the property must not be used again.
		VideoBuilder.disposeResource(backgroundColor);
		VideoBuilder.disposeResource(foregroundColor);
		VideoBuilder.disposeResource(gradientColor);
		VideoBuilder.disposeResource(textFont);
		VideoBuilder.disposeResource(backgroundImage);
	}
}
