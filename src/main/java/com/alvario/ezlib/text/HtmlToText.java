package com.alvario.ezlib.text;

import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.catalog.KeyValueStore;
import app.charset.KoreanTextDecoder;
import com.alvario.easyview.settings.ImageStorage;

import java.util.ArrayList;
import java.util.List;

public class HtmlToText {
	private static List<Entity> entities;
	private static KeyValueStore imageMap = new KeyValueStore();
	private static boolean dirty = false;

	// Maps generated anchor names to link paths, and "#id" anchors to generated anchor names
	private static KeyValueStore linkMap = new KeyValueStore();
	private static boolean imageFound;
	private static boolean rubyFound = false;
	private static KeyValueStore rubyMap = new KeyValueStore();
	private static int imageCounter = 0;
	private static int rubyCounter = 0;
	private static int anchorCounter = 0;

	public static boolean appendText(CharBuffer out, int apiVer, CharBuffer htmlSrc,
			String baseUrl, String imagePlaceHolder, boolean ruby,
			boolean includeImages, boolean includeLinks) {
		try {
			initEntities();

			if (out == null)
				return false;
			if (htmlSrc == null)
				return false;

			char[] kB = CharBuffer.toChars("<");
			char[] kE = CharBuffer.toChars(">");
			CharBuffer bf = new CharBuffer(65536);
			CharBuffer char1 = new CharBuffer();
			CharBuffer bf2 = new CharBuffer();
			int i = 0;
			boolean tagAllowed = true;
			int numOfTabsForNestedLists = 0;
			int openAnchor = 0;
			while (i < htmlSrc.size()) {
				char[] buf = htmlSrc.chars;

				if (buf[i] == '\r') {
					i++;
					continue;
				}

				if (tagAllowed && buf[i] == '<') {
					if (!htmlSrc.extractBetweenCharsInto(bf, i, kB, kE, true)) {
						out.appendRange(htmlSrc.chars, i, 1);
						i++;
						tagAllowed = false;
						continue;
					}

					if (bf.size() <= 0)
						return true;

					// Elements without readable text are skipped entirely
					int skipTo = -1;
					if (htmlSrc.compareRangeStr(i, "<title", 6, true) == 0
							&& (skipTo = htmlSrc.indexOfStrFrom(i + 6, "</title>", true)) >= 0) {
						i = skipTo + 8;
						continue;
					} else if (htmlSrc.compareRangeStr(i, "<head", 5, true) == 0
							&& (skipTo = htmlSrc.indexOfStrFrom(i + 5, "</head>", true)) >= 0) {
						i = skipTo + 7;
						continue;
					} else if (htmlSrc.compareRangeStr(i, "<style", 6, true) == 0
							&& (skipTo = htmlSrc.indexOfStrFrom(i + 6, "</style>", true)) >= 0) {
						i = skipTo + 8;
						continue;
					} else if (htmlSrc.compareRangeStr(i, "<script", 7, true) == 0
							&& (skipTo = htmlSrc.indexOfStrFrom(i + 7, "</script>", true)) >= 0) {
						i = skipTo + 9;
						continue;
					} else if (htmlSrc.compareRangeStr(i, "<link", 5, true) == 0
							&& (skipTo = htmlSrc.indexOfStrFrom(i + 5, ">", true)) >= 0) {
						i = skipTo + 1;
						continue;
					} else if (htmlSrc.compareRangeStr(i, "<meta", 5, true) == 0
							&& (skipTo = htmlSrc.indexOfStrFrom(i + 5, ">", true)) >= 0) {
						i = skipTo + 1;
						continue;
					} else if (htmlSrc.compareRangeStr(i, "<!--", 4, true) == 0
							&& (skipTo = htmlSrc.indexOfStrFrom(i + 4, "-->", true)) >= 0) {
						i = skipTo + 3;
						continue;
					} else if (htmlSrc.compareRangeStr(i, "<aside", 6, true) == 0) {
						// Skip the whole element, including nested asides
						int nest = 1;
						i += 6;
						for (;;) {
							skipTo = htmlSrc.indexOfStrFrom(i, "<", false);

							if (skipTo < 0)
								break;
							if (htmlSrc.compareRangeStr(skipTo, "<aside", 6, true) == 0) {
								skipTo += 6;
								nest++;
							} else if (htmlSrc.compareRangeStr(skipTo, "</aside>", 8, true) == 0) {
								skipTo += 8;
								nest--;
							} else {
								skipTo++;
							}

							i = skipTo;
							if (nest == 0)
								break;
						}

						continue;
					} else if (includeLinks == true
							&& htmlSrc.compareRangeStr(i, "</a>", 4, true) == 0) {
						i += 4;
						if (openAnchor > 0) {
							bf2.setStr(AppUtils.formatHex5((openAnchor)));
							appendMarker(out, '\u0004',
									bf2.chars, 0, bf2.size());
							openAnchor = 0;
						}
						continue;
					} else if (includeLinks == true
							&& htmlSrc.compareRangeStr(i, "<a ", 3, true) == 0) {
						int j = i + 3;
						if ((j = htmlSrc.indexOfStrFrom(j, "</a>", true)) >= 0) {
							j += 4;
							char1.clear();
							char1.appendRange(htmlSrc.chars, i, j - i);
							int imgStart = char1.indexOfStrFrom(0,
									"<img", true);
							if (imgStart >= 0) {
								int imgEnd = char1.indexOfStrFrom(1,
										">", false);
								if (imgEnd > 0) {
									String imgLinkPath = getAttribute(baseUrl,
											char1.substring(0, imgEnd + 1), "href");
									if (!imgLinkPath.isEmpty()) {
										anchorCounter++;
										openAnchor = anchorCounter;
										String anchorName = AppUtils.formatHex5(anchorCounter);
										bf2.setStr(anchorName);
										appendMarker(out, '\u0003',
												bf2.chars, 0, bf2.size());
										linkMap.put(anchorName, imgLinkPath);
									}
									i += imgEnd + 1;
								} else
									i += imgStart;
							} else {
								String linkAnchor = char1.asString();
								char1.replaceAllAfterStr(0, "<a ", ">",
										"", true);
								char1.replaceAllAfterStr(0, "</a",
										">", "", true);
								String linkContent = char1.asString().trim();

								// Get anchor's ID
								String anchorId = getAttribute("",
										linkAnchor, "id");
								if (!anchorId.isEmpty())
									anchorId = "#" + anchorId;

								// Get linked file's path
								String linkPath = getAttribute(
										baseUrl, linkAnchor, "href");
								if (!linkPath.isEmpty()) {
									anchorCounter++;
									String anchorName = AppUtils.formatHex5(anchorCounter);
									bf2.setStr(anchorName);
									appendMarker(out,
											'\u0003',
											bf2.chars, 0, bf2.size());
									CharBuffer linkPathBuffer = new CharBuffer(
											linkContent);
									int k = out.size();
									appendText(out, apiVer, linkPathBuffer, baseUrl,
											imagePlaceHolder, ruby, includeImages,
											includeLinks);
									k = out.size() - k;

									appendMarker(out,
											'\u0004',
											bf2.chars, 0, bf2.size());

									linkMap.put(anchorName, linkPath);
									linkMap.put(anchorId, anchorName);
								} else {
									CharBuffer linkContentBuffer = new CharBuffer(
											linkContent);
									appendText(out, apiVer, linkContentBuffer, baseUrl,
											imagePlaceHolder, ruby, includeImages,
											includeLinks);
								}

								i = j;
								continue;
							}
						} else {
							int j2 = i + 3;
							int tagEnd = htmlSrc.indexOfStrFrom(j2,
									">", false);
							if (tagEnd > 0) {
								i = tagEnd + 1;
							} else {
								out.appendRange(htmlSrc.chars, i, 3);
								i += 3;
							}
						}

						continue;
					} else if (ruby == true
							&& htmlSrc.compareRangeStr(i, "<ruby", 5, true) == 0) {
						int j = i + 5;
						if ((j = htmlSrc.indexOfStrFrom(j, "</ruby>", true)) >= 0) {
							j += 7;
							char1.clear();
							char1.appendRange(htmlSrc.chars, i, j - i);
							int k = 0;
							for (;;) {
								int rtStart = char1.indexOfStrFrom(k,
										"<rt", true);

								if (rtStart < 0) {
									break;
								}
								int rtEnd = char1.indexOfStrFrom(
										rtStart, "</rt>", true);

								if (rtEnd < 0 || rtStart >= rtEnd) {
									break;
								}
								rtEnd += 5;
								String rubyBase = CharBuffer
										.decodeRange(null,
												char1.chars,
												char1.size(), k, rtEnd
														- k, false);
								String rubyText = CharBuffer
										.decodeRange(null,
												char1.chars,
												char1.size(), rtStart,
												rtEnd - rtStart, false);

								int upperStartTag = rubyBase
										.indexOf("<rt");
								int upperEndTag = rubyBase
										.indexOf("</rt>");
								if (upperStartTag >= 0
										&& upperEndTag >= 0
										&& upperStartTag < upperEndTag) {
									upperEndTag += 5;
									rubyBase = rubyBase
											.replace(
													rubyBase.substring(
															upperStartTag,
															upperEndTag),
													"");
								}
								for (;;) {
									int rtStart2 = rubyBase.indexOf("<");
									if (rtStart2 >= 0) {
										int rtEnd2 = rubyBase
												.indexOf(">");
										if (rtEnd2 >= 0
												&& rtStart2 < rtEnd2) {
											rtEnd2++;
											rubyBase = rubyBase
													.replace(
															rubyBase
																	.substring(
																			rtStart2,
																			rtEnd2),
															"");
										} else {
											break;
										}
									} else {
										break;
									}
								}
								for (;;) {
									int rtStart2 = rubyText.indexOf("<");
									if (rtStart2 >= 0) {
										int rtEnd2 = rubyText
												.indexOf(">");
										if (rtEnd2 >= 0
												&& rtStart2 < rtEnd2) {
											rtEnd2++;
											rubyText = rubyText
													.replace(
															rubyText
																	.substring(
																			rtStart2,
																			rtEnd2),
															"");
										} else {
											break;
										}
									} else {
										break;
									}
								}

								char[] firstCharOfRubyText = new CharBuffer(
										rubyText).getCopyOfChars();
								if (!rubyText.isEmpty()
										&& firstCharOfRubyText != null
										&& firstCharOfRubyText.length > 0
										&& firstCharOfRubyText[0] >= 128) {
									setRubyFound(true);
									rubyCounter++;
									String rubyId = AppUtils.formatHex5(rubyCounter);

									// Marker followed by the base text; the reading goes into rubyMap
									bf2.setStr(rubyId);
									appendMarker(out,
											'\u0002',
											bf2.chars, 0, bf2.size());
									out.appendStr(rubyBase);

									rubyMap.put(rubyId, rubyText);
								} else {
									out.appendStr(rubyBase);
								}
								k = rtEnd;
							}

							i = j;
							continue;
						}
					} else if (htmlSrc.compareRangeStr(i, "<br", 3, true) == 0
							|| htmlSrc.compareRangeStr(i, "</h", 3, true) == 0
							|| htmlSrc.compareRangeStr(i, "<p ", 3, true) == 0
							|| htmlSrc.compareRangeStr(i, "<p>", 3, true) == 0
							|| htmlSrc.compareRangeStr(i, "</p>", 4, true) == 0
							|| htmlSrc.compareRangeStr(i, "<h", 2, true) == 0
							|| htmlSrc.compareRangeStr(i, "<ul", 3, true) == 0
							|| htmlSrc.compareRangeStr(i, "<table", 6, true) == 0
							|| htmlSrc.compareRangeStr(i, "</div", 5, true) == 0) {
						out.appendStr("\n");
					} else if (htmlSrc.compareRangeStr(i, "</td", 4, true) == 0
							|| htmlSrc.compareRangeStr(i, "</th", 4, true) == 0) {
						out.appendStr("\t");
					} else if (htmlSrc.compareRangeStr(i, "</tr", 4, true) == 0) {
						out.appendStr("\n");
					} else if (includeImages == true
							&& (htmlSrc.compareRangeStr(i, "<img ", 5, true) == 0)) {
						int u = htmlSrc.indexOfStrFrom(i + 1, ">", false);
						if (u > 0) {
							String imgSrcPath = getImageSrc(baseUrl,
									htmlSrc.substring(i, u - i + 1));
							if (!imgSrcPath.isEmpty()) {
								setImageFound(true);
								imageCounter++;
								String imageId = AppUtils.formatHex5(imageCounter);
								bf2.setStr(imageId);
								out.appendStr("\n");
								out.appendStr("\n");
								appendMarker(out,
										'\u0001',
										bf2.chars, 0, bf2.size());
								out.appendStr("\n");

								imageMap.put(imageId, imgSrcPath);
								i = u + 1;
								continue;
							}
						}
						out.appendStr(imagePlaceHolder + "\n\n");
					} else if (includeImages == true
							&& (htmlSrc.compareRangeStr(i, "<image ", 7, true) == 0)) {
						int u = htmlSrc.indexOfStrFrom(i + 1, ">", false);
						if (u > 0) {
							String imgSrcPath = getImageSrc(baseUrl,
									htmlSrc.substring(i, u - i + 1));
							if (!imgSrcPath.isEmpty()) {
								setImageFound(true);
								imageCounter++;
								String imageId = AppUtils.formatHex5(imageCounter);
								bf2.setStr(imageId);
								out.appendStr("\n");
								out.appendStr("\n");
								appendMarker(out,
										'\u0001',
										bf2.chars, 0, bf2.size());
								out.appendStr("\n");

								imageMap.put(imageId, imgSrcPath);
								i = u + 1;
								continue;
							}
						}
						out.appendStr(imagePlaceHolder + "\n\n");
					} else if (htmlSrc.compareRangeStr(i, "<li ", 4, true) == 0
							|| htmlSrc.compareRangeStr(i, "<li>", 4, true) == 0) {
						numOfTabsForNestedLists++;
						out.appendStr("\n");
						for (int j = 0; j < numOfTabsForNestedLists; j++) {
							out.appendStr("  ");
						}
					} else if (htmlSrc.compareRangeStr(i, "</li>", 5, true) == 0) {
						numOfTabsForNestedLists--;
						if (numOfTabsForNestedLists < 0)
							numOfTabsForNestedLists = 0;
					}

					i += bf.size();
					continue;
				}

				if (buf[i] == '&') {
					Entity entity = findEntity(entities,
							htmlSrc, i, true);
					if (entity != null) {
						out.appendChars(entity.replacement,
								entity.replacementLength);
						i += entity.nameLength;
						continue;
					}
				}

				out.appendRange(buf, i, 1);
				i++;
			}
			return true;
		} catch (OutOfMemoryError | Exception e) {
		}

		return false;
	}

	public static void addImage(String imageId, String imageFilePath) {
		if (imageMap == null)
			imageMap = new KeyValueStore();

		imageMap.put(imageId, imageFilePath);
	}


	public static InlineTokenType getMarkerType(char[] data, int index) {
		if (data == null || data.length < (index + 2))
			return InlineTokenType.NONE;
		if (data[index] != '\u007F')
			return InlineTokenType.NONE;
		if (data[index + 1] == '\u0001')
			return InlineTokenType.IMG;
		if (data[index + 1] == '\u0005')
			return InlineTokenType.IMG_BLANK;
		if (data[index + 1] == '\u0002')
			return InlineTokenType.RUBY;
		if (data[index + 1] == '\u0003')
			return InlineTokenType.CMT_BEG;
		if (data[index + 1] == '\u0004')
			return InlineTokenType.CMT_END;
		return InlineTokenType.NONE;
	}

	public static void clearImages() {
		if (imageMap == null)
			imageMap = new KeyValueStore();

		imageMap.clear();
	}

	public static KeyValueStore getLinkMap() {
		if (linkMap == null)
			linkMap = new KeyValueStore();

		return linkMap;
	}

	public static String getImageSrc(String baseUrl, String imgTag) {
		return getAttribute(baseUrl, imgTag, "");
	}

	public static String getAttribute(String baseUrl, String xmlTag,
			String attrName) {
		int i = -1;
		int strLen = 0;

		CharBuffer xmlTagBuf = new CharBuffer(xmlTag);
		if (attrName == null || attrName.isEmpty()) {
			i = xmlTagBuf.indexOfStrFrom(0, "src=", true);
			strLen = 4;
			if (i < 0) {
				i = xmlTagBuf.indexOfStrFrom(0, "xlink:href=", true);
				strLen = 11;
			}
		} else {
			i = xmlTagBuf.indexOfStrFrom(0, (attrName + "="), true);
			strLen = (attrName + "=").length();
		}

		if (i < 0)
			return "";

		i += strLen;
		int d = -1;

		char quote = ' ';
		if (xmlTagBuf.chars[i] == '\"') {
			quote = '\"';
			i++;
			d = xmlTagBuf.indexOfChar(i, quote, false);
		} else if (xmlTagBuf.chars[i] == '\'') {
			quote = '\'';
			i++;
			d = xmlTagBuf.indexOfChar(i, quote, false);
		} else {
			while (xmlTagBuf.chars[i] == ' ') {
				i++;
			}

			d = xmlTagBuf.indexOfChar(i, ' ', false);
			if (d < 0) {
				d = xmlTagBuf.indexOfStrFrom(i, "/>", false);
			}
			if (d < 0) {
				d = xmlTagBuf.indexOfChar(i, '>', false);
			}
		}

		if (d < 0)
			return "";

		int j = d - i;
		String attr = xmlTagBuf.substring(i, j).trim().replace("\"", "")
				.replace("\'", "");

		if (attr.startsWith("http://"))
			return attr;
		else if (attr.startsWith("https://"))
			return attr;
		else if (attr.startsWith("mailto:"))
			return attr;

		return resolveUrl(baseUrl, attr);
	}

	public static String toText(int apiVer, String htmltext, String baseUrl,
			String imagePlaceHolder, 
			boolean ruby, boolean includeImages, boolean includeLinks) {
		CharBuffer out = new CharBuffer();
		if (convertHtml(out, apiVer, new CharBuffer(htmltext), baseUrl, 
				imagePlaceHolder, ruby, includeImages, includeLinks))
			return out.asString();

		return htmltext;
	}

	public static boolean convertHtml(CharBuffer out, int apiVer, CharBuffer htmlText, String baseUrl,
			String imagePlaceHolder,
			boolean ruby, boolean withImages, boolean withLinks) {
		try {
			if (out == null)
				return false;
			if (htmlText == null)
				return false;

			imageCounter = 0;
			rubyCounter = 0;
			anchorCounter = 0;
			setImageFound(false);

			if (imageMap == null)
				imageMap = new KeyValueStore();
			imageMap.clear();
			rubyFound = false;

			if (rubyMap == null)
				rubyMap = new KeyValueStore();
			rubyMap.clear();
			dirty = false;

			if (linkMap == null)
				linkMap = new KeyValueStore();
			linkMap.clear();

			boolean result = appendText(out, apiVer, htmlText, baseUrl,
					imagePlaceHolder, ruby, withImages, withLinks);

			if (result == true) {
				trimBlankLines(out);
				out.appendStr("\n\n\n");
			}

			return result;
		} catch (OutOfMemoryError | Exception e) {
		}

		return false;
	}

	public static String resolveUrl(String baseUrl, String path) {
		return resolvePath(baseUrl, path).toLowerCase();
	}

	public static KeyValueStore getImageMap() {
		if (imageMap == null)
			imageMap = new KeyValueStore();
		return imageMap;
	}

	public static KeyValueStore getRubyMap() {
		if (rubyMap == null)
			rubyMap = new KeyValueStore();
		return rubyMap;
	}

	public static boolean trimBlankLines(CharBuffer out) {
		if (out == null)
			return false;

		List<Integer> offsets = new ArrayList<Integer>();
		offsets.add(0);
		int size = out.size();
		for (int i = 0; i < size; i++) {
			if (out.chars[i] == '\n')
				offsets.add(i + 1);
		}
		CharBuffer buf = new CharBuffer(size + 1024);
		int blankLines = 0;
		for (int j = 0; j < offsets.size(); j++) {
			int lineStart = offsets.get(j);
			int lineEnd = (j < offsets.size() - 1) ? (offsets.get(j + 1))
					: size;
			int trimmedLen = trailingTrimLength(out.chars, lineStart, lineEnd
					- lineStart);
			if (trimmedLen <= 0) {
				blankLines++;
			} else {
				if (blankLines >= 1)
					blankLines = 1;
				while (blankLines > 0) {
					buf.appendChar('\n');
					blankLines--;
				}
				buf.appendRange(out.chars, lineStart, trimmedLen);
				buf.appendChar('\n');
				blankLines = 0;
			}
		}

		out.setCharsLen(buf.chars, buf.size());
		return true;
	}

	public static boolean annotateRuby(CharBuffer out, int apiVer, CharBuffer src,
			List<String> kanjiArray, List<String> rubyArray) {
		if (out == null)
			return false;
		if (src == null)
			return false;
		if (kanjiArray == null || kanjiArray.isEmpty())
			return false;
		if (rubyArray == null || rubyArray.isEmpty())
			return false;
		if (kanjiArray.size() != rubyArray.size())
			return false;

		ImageStorage.getSettings().setErrorCode(-2);

		List<CharBuffer> bfKanji = new ArrayList<CharBuffer>();
		List<CharBuffer> bfRuby = new ArrayList<CharBuffer>();
		for (int i = 0; i < kanjiArray.size(); i++) {
			CharBuffer kanjiBuf = new CharBuffer(kanjiArray.get(i));
			CharBuffer rubyBuf = new CharBuffer(rubyArray.get(i));
			bfKanji.add(kanjiBuf);
			bfRuby.add(rubyBuf);
		}
		out.clear();
		CharBuffer char1 = new CharBuffer();
		CharBuffer char2 = new CharBuffer();
		int srcSize = src.size();
		int limitK = (srcSize > 20480) ? 20480 : srcSize;
		int i = 0;
		int k = 0;
		boolean needContinue = false;
		while (i < srcSize) {
			needContinue = false;
			try {
				if (i < limitK || rubyFound) {
					CharBuffer kanji = null;
					CharBuffer ruby = null;
					int group = -1;
					for (int j = 0; j < bfKanji.size(); j++) {
						if (src.compareRange(i, bfKanji.get(
								j).chars, bfKanji.get(j).size(), false) == 0) {
							group = j;
							kanji = bfKanji.get(j);
							ruby = bfRuby.get(j);
							break;
						}
					}
					int rbEnd = -1;
					if (group >= 0) {
						for (int j2 = i + kanji.size(); j2 < i
								+ kanji.size() + 10; j2++) {
							if (src.compareRange(j2, ruby.chars,
									ruby.size(), false) == 0) {
								rbEnd = j2;
								break;
							} else if (KoreanTextDecoder
									.isKanaChar(src.chars[j2])) {
								continue;
							} else {
								break;
							}
						}
						if (rbEnd >= 0) {
							int k2;
							int rbStart = k2 = i - 1;
							int rbPos = -1;
							while (k2 >= 0 && k2 > rbStart - 5
									&& KoreanTextDecoder
											.isCjkChar(src.chars[k2])) {
								rbPos = k2;
								k2--;
							}
							if (rbPos >= 0) {
								rubyFound = true;
								k++;
								// A failure while writing the marker only drops this annotation
								try {
									String rbId = AppUtils.formatHex5(k);
									char1.setStr(rbId);
									out.truncate(out.size() - (i - rbPos));
									appendMarker(out,
											'\u0002',
											char1.chars, 0, char1.size());
									out.appendRange(src.chars, rbPos, i
											- rbPos);
									char2.clear();
									char2.appendRange(src.chars, i
											+ kanji.size(), rbEnd - i
											- kanji.size());
									rubyMap.put(rbId, char2.asString());
								} catch (Exception e) {
								}
								i = rbEnd + ruby.size();
								needContinue = true;
							} else {
								out.appendChar(src.chars[i]);
							}
						} else {
							out.appendChar(src.chars[i]);
						}
					} else {
						out.appendChar(src.chars[i]);
					}

					if (!needContinue)
						i++;
				} else {
					return false;
				}
			} catch (Exception e) {

				return false;
			}
		}

		try {
			out.appendChar(' ');
		} catch (Exception e) {

			return false;
		}
		return true;
	}

	public static int skipLeadingSpace(char[] buf, int start, int len) {
		int end = start + len;
		int s = start;
		while (start < end
				&& (buf[start] == '　' || buf[start] == ' '
						|| buf[start] == '\t' || buf[start] == '\r' || buf[start] == '\n')) {
			start++;
			s++;
		}

		return s;
	}

	public static int trailingTrimLength(char[] buf, int start, int len) {
		for (int i = start + len - 1; i >= start
				&& (buf[i] == '　' || buf[i] == ' ' || buf[i] == '\t'
						|| buf[i] == '\r' || buf[i] == '\n'); i--) {
			len--;
		}

		return len;
	}

	private static Entity findEntity(List<Entity> entities,
			CharBuffer src, int ofs, boolean exact) {
		if (entities == null)
			return null;
		if (src.chars[ofs] != '&')
			return null;
		if (ofs >= src.size())
			return null;

		int n = entities.size();
		for (int i = 0; i < n; i++) {
			Entity e = entities.get(i);
			if (src.compareRange(ofs, e.entityName, e.nameLength,
					!exact) == 0)
				return e;
		}

		return null;
	}

	private static void initEntities() {
		if (entities != null)
			return;
		entities = new ArrayList<Entity>();
		entities.add(Entity.create("&Alpha;", "\u0391"));
		entities.add(Entity.create("&Beta;", "\u0392"));
		entities.add(Entity.create("&Chi;", "\u03A7"));
		entities.add(Entity.create("&Dagger;", "\u2021"));
		entities.add(Entity.create("&Delta;", "\u0394"));
		entities.add(Entity.create("&Epsilon;", "\u0395"));
		entities.add(Entity.create("&Eta;", "\u0397"));
		entities.add(Entity.create("&Gamma;", "\u0393"));
		entities.add(Entity.create("&Iota;", "\u0399"));
		entities.add(Entity.create("&Kappa;", "\u039A"));
		entities.add(Entity.create("&Lambda;", "\u039B"));
		entities.add(Entity.create("&Mu;", "\u039C"));
		entities.add(Entity.create("&Nu;", "\u039D"));
		entities.add(Entity.create("&OElig;", "\u0152"));
		entities.add(Entity.create("&Omega;", "\u03A9"));
		entities.add(Entity.create("&Omicron;", "\u039F"));
		entities.add(Entity.create("&Phi;", "\u03A6"));
		entities.add(Entity.create("&Pi;", "\u03A0"));
		entities.add(Entity.create("&Prime;", "\u2033"));
		entities.add(Entity.create("&Psi;", "\u03A8"));
		entities.add(Entity.create("&Rho;", "\u03A1"));
		entities.add(Entity.create("&Sigma;", "\u03A3"));
		entities.add(Entity.create("&Tau;", "\u03A4"));
		entities.add(Entity.create("&Theta;", "\u0398"));
		entities.add(Entity.create("&Upsilon;", "\u03A5"));
		entities.add(Entity.create("&Xi;", "\u039E"));
		entities.add(Entity.create("&Zeta;", "\u0396"));
		entities.add(Entity.create("&alpha;", "\u03b1"));
		entities.add(Entity.create("&amp;", "&"));
		entities.add(Entity.create("&and;", "\u2227"));
		entities.add(Entity.create("&ang;", "\u2220"));
		entities.add(Entity.create("&beta;", "\u03b2"));
		entities.add(Entity.create("&cap;", "\u2229"));
		entities.add(Entity.create("&chi;", "\u03c7"));
		entities.add(Entity.create("&clubs;", "\u2663"));
		entities.add(Entity.create("&copy;", "\u24D2"));
		entities.add(Entity.create("&cup;", "\u222A"));
		entities.add(Entity.create("&dagger;", "\u2020"));
		entities.add(Entity.create("&darr;", "\u2193"));
		entities.add(Entity.create("&delta;", "\u03b4"));
		entities.add(Entity.create("&epsilon;", "\u03b5"));
		entities.add(Entity.create("&equiv;", "\u2261"));
		entities.add(Entity.create("&eta;", "\u03b7"));
		entities.add(Entity.create("&exist;", "\u2203"));
		entities.add(Entity.create("&forall;", "\u2200"));
		entities.add(Entity.create("&gamma;", "\u03b3"));
		entities.add(Entity.create("&ge;", "\u2265"));
		entities.add(Entity.create("&gt;", ">"));
		entities.add(Entity.create("&hArr;", "\u21d4"));
		entities.add(Entity.create("&harr;", "\u2194"));
		entities.add(Entity.create("&hearts;", "\u2665"));
		entities.add(Entity.create("&hellip;", "\u2026"));
		entities.add(Entity.create("&infin;", "\u221e"));
		entities.add(Entity.create("&int;", "\u222b"));
		entities.add(Entity.create("&iota;", "\u03b9"));
		entities.add(Entity.create("&isin;", "\u2208"));
		entities.add(Entity.create("&kappa;", "\u03ba"));
		entities.add(Entity.create("&lambda;", "\u03bb"));
		entities.add(Entity.create("&larr;", "\u2190"));
		entities.add(Entity.create("&ldquo;", "\u201c"));
		entities.add(Entity.create("&le;", "\u2264"));
		entities.add(Entity.create("&lsquo;", "\u2018"));
		entities.add(Entity.create("&lt;", "<"));
		entities.add(Entity.create("&mu;", "\u03bc"));
		entities.add(Entity.create("&nabla;", "\u2207"));
		entities.add(Entity.create("&nbsp;", " "));
		entities.add(Entity.create("&ne;", "\u2260"));
		entities.add(Entity.create("&ni;", "\u220b"));
		entities.add(Entity.create("&nu;", "\u03bd"));
		entities.add(Entity.create("&oelig;", "\u0153"));
		entities.add(Entity.create("&omega;", "\u03c9"));
		entities.add(Entity.create("&omicron;", "\u03bf"));
		entities.add(Entity.create("&or;", "\u2228"));
		entities.add(Entity.create("&part;", "\u2202"));
		entities.add(Entity.create("&permil;", "\u2030"));
		entities.add(Entity.create("&perp;", "\u22a5"));
		entities.add(Entity.create("&phi;", "\u03c6"));
		entities.add(Entity.create("&pi;", "\u03c0"));
		entities.add(Entity.create("&prime;", "\u2032"));
		entities.add(Entity.create("&prod;", "\u220f"));
		entities.add(Entity.create("&prop;", "\u221d"));
		entities.add(Entity.create("&psi;", "\u03c8"));
		entities.add(Entity.create("&quot;", "\""));
		entities.add(Entity.create("&rArr;", "\u21d2"));
		entities.add(Entity.create("&radic;", "\u221a"));
		entities.add(Entity.create("&rarr;", "\u2192"));
		entities.add(Entity.create("&rdquo;", "\u201d"));
		entities.add(Entity.create("&rho;", "\u03c1"));
		entities.add(Entity.create("&rsquo;", "\u2019"));
		entities.add(Entity.create("&sigma;", "\u03c3"));
		entities.add(Entity.create("&sim;", "\u223c"));
		entities.add(Entity.create("&spades;", "\u2660"));
		entities.add(Entity.create("&sub;", "\u2282"));
		entities.add(Entity.create("&sube;", "\u2286"));
		entities.add(Entity.create("&sum;", "\u2211"));
		entities.add(Entity.create("&sup;", "\u2283"));
		entities.add(Entity.create("&supe;", "\u2287"));
		entities.add(Entity.create("&tau;", "\u03c4"));
		entities.add(Entity.create("&there4;", "\u2234"));
		entities.add(Entity.create("&theta;", "\u03b8"));
		entities.add(Entity.create("&trade;", "\u2122"));
		entities.add(Entity.create("&uarr;", "\u2191"));
		entities.add(Entity.create("&upsilon;", "\u03c5"));
		entities.add(Entity.create("&xi;", "\u03be"));
		entities.add(Entity.create("&zeta;", "\u03b6"));
	}

	public static boolean isImageFound() {
		return imageFound;
	}

	public static boolean isRubyFound() {
		return rubyFound;
	}

	public static boolean parseAttributes(CharBuffer xmlStartTagBuffer,
			KeyValueStore attrMap, boolean isFullBuffer) {
		attrMap.clear();
		if (isFullBuffer) {
			CharBuffer bfTagExtracted = new CharBuffer();
			xmlStartTagBuffer.extractBetweenInto(bfTagExtracted, 0,
					"<", ">", false);
			xmlStartTagBuffer = bfTagExtracted;
		}
		if (xmlStartTagBuffer.size() <= 0)
			return false;
		CharBuffer attrName = new CharBuffer();
		CharBuffer attrValue = new CharBuffer();
		boolean quoted = false;
		boolean equalFound = false;
		for (int i = 0; i < xmlStartTagBuffer.size(); i++) {
			char[] b = xmlStartTagBuffer.chars;
			if (b[i] == '\"') {
				quoted = !quoted;
				if (!quoted) {
					if (attrName.getLength() > 0 && attrValue.getLength() > 0)
						attrMap.put(attrName.asString(), attrValue.asString());
					attrName.clear();
					attrValue.clear();
					equalFound = false;
				}
			} else if (quoted) {
				attrValue.appendChar(b[i]);
			} else if (b[i] == '<') {
				continue;
			} else if ((b[i] == '>' || b[i] == ' ' || b[i] == '\t' || b[i] == '/'
					|| b[i] == '\r' || b[i] == '\n') && equalFound) {
				if (attrName.getLength() > 0 && attrValue.getLength() > 0)
					attrMap.put(attrName.asString(), attrValue.asString());
				attrName.clear();
				attrValue.clear();
				equalFound = false;
			} else if (!quoted && b[i] == ' ') {
				attrName.clear();
				attrValue.clear();
				equalFound = false;
			} else if (b[i] == '=') {
				equalFound = true;
			} else if (!equalFound) {
				attrName.appendChar(b[i]);
			} else {
				attrValue.appendChar(b[i]);
			}
		}
		return true;
	}

	public static String resolvePath(String baseDir,
			String relativePath) {
		if (relativePath == null || relativePath.isEmpty())
			return "";

		if (relativePath.startsWith("/")) {
			return relativePath;
		}

		baseDir = AppUtils.stripTrailingSlash(baseDir);

		while (relativePath.startsWith("../")) {
			relativePath = relativePath.substring("../".length());
			baseDir = AppUtils.getParentPath(baseDir);
		}
		baseDir = AppUtils.stripTrailingSlash(baseDir);

		if (!baseDir.isEmpty()) {
			return AppUtils.joinPath(baseDir, relativePath); 
		}

		return relativePath;
	}

	public static void appendMarker(CharBuffer out,
			char markerId, char[] chars, int ofs, int len) {
		out.appendChar('\u007F').appendChar(markerId);
		if (len <= 0)
			return;
		out.appendRange(chars, ofs, len);
	}

	public static void setImageFound(boolean imageFound) {
		HtmlToText.imageFound = imageFound;
	}

	public static void setRubyFound(boolean rubyFound) {
		HtmlToText.rubyFound = rubyFound;
	}

	public static String stripMarkers(String s) {
		try {
			CharBuffer src = new CharBuffer(s);
			CharBuffer dst = new CharBuffer();
			int i = 0;
			while (i < src.size()) {
				InlineTokenType type = getMarkerType(src.chars, i);
				if (type != InlineTokenType.NONE) {
					i += 7;
					continue;
				}
				dst.appendChar(src.chars[i]);
				i++;
			}
			s = dst.asString();
		} catch (Exception e) {
		}

		return s;
	}
	private static class Entity {
		public char[] entityName;
		private char[] replacement;
		private int nameLength;
		private int replacementLength;

		public static Entity create(String entityName, String replacement) {
			Entity e = new Entity();
			e.entityName = CharBuffer.toChars(entityName);
			e.nameLength = e.entityName.length;
			e.replacement = CharBuffer.toChars(replacement);
			e.replacementLength = e.replacement.length;
			return e;
		}
	}
}
