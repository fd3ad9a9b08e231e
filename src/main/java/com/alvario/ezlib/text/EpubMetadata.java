package com.alvario.ezlib.text;

/** The Dublin Core fields that EpubReader reads from an EPUB's package file. */
public class EpubMetadata {
	public String path = "";
	public String title = "";
	public String creator = "";
	public String language = "";
	public String publisher = "";
	public String date = "";
}
