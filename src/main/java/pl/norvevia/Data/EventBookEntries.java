/*
 * A list of EventBookEntry items that is filled from XML and turned into function buttons.
 * prLoadXml clears the list, reads every Event under each Events element directly below the
 * document root, and keeps those with a positive id and a non-empty name. GetButtonList then makes
 * one active button per entry, in list order, with the event-click message type.
 */
package pl.norvevia.Data;

import android.graphics.Color;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.norvevia.Common.FunctionButton;
import pl.norvevia.Common.FunctionButtonList;
import pl.norvevia.Common.XmlDomParser;
import pl.norvevia.Communication.MessageType;
import pl.norvevia.koios.koiosInspectionsPl.R;

public class EventBookEntries extends ArrayList<EventBookEntry> {
	/**
	 * Each entry gives one button; its Id is passed as text twice, and an empty Kolor is passed
	 * through unchanged next to the green color resource.
	 */
	public FunctionButtonList GetButtonList() {
		FunctionButtonList functionButtonList = new FunctionButtonList();

		for (int i = 0; i < this.size(); i++) {
			EventBookEntry entry = this.get(i);
			FunctionButton button = new FunctionButton(Integer.toString(entry.Id), Integer.toString(entry.Id), entry.Name,
					true, R.color.button_green_color, entry.Kolor);
			button.Active = true;
			button.IntMessageType = MessageType.BUTTON_EVENT_CLICKED;
			functionButtonList.add(button);
		}
		return functionButtonList;
	}

	/**
	 * Always returns true, whether the XML is null, empty, malformed or only partly read. Any
	 * exception, such as non-numeric id text, ends parsing at that point, and entries added before
	 * it stay in the list.
	 */
	public boolean prLoadXml(String theXML) {
		this.clear();

		if (theXML != null && theXML.length() > 0) {
			XmlDomParser pXmlDomParser = new XmlDomParser("");
			try {
				if (pXmlDomParser.ReadFromString(theXML)) {
					NodeList pNode = pXmlDomParser.getXmlDoc().getDocumentElement().getChildNodes();
					if (pNode != null) {
						for (int i = 0; i < pNode.getLength(); ++i) {
							Node element = pNode.item(i);
							String tag = element.getNodeName();
							// Tag names match in any case, and other children of the root are
							// skipped.
							if (tag.equalsIgnoreCase("Events")) {
								NodeList pNodeChild = element.getChildNodes();
								for (int l = 0; l < pNodeChild.getLength(); ++l) {
									Node element2 = pNodeChild.item(l);
									String tag2 = element2.getNodeName();
									if (tag2.equalsIgnoreCase("Event")) {
										NodeList pNodeChild2 = element2.getChildNodes();
										String text = "";
										String colorKolor;
										// id starts at 0, so an Event with no id child fails the
										// id > 0 test below and is dropped.
										int id = 0;
										colorKolor = "";
										for (int m = 0; m < pNodeChild2.getLength(); ++m) {
											Node element3 = pNodeChild2.item(m);
											String tag3 = element3.getNodeName();
											if (tag3.equalsIgnoreCase("id")) {
												// If an Event repeats its id, name or kolor child,
												// the last one read wins.
												id = Integer.parseInt(element3.getTextContent());
											} else if (tag3.equalsIgnoreCase("name"))
												text = element3.getTextContent();
											else if (tag3.equalsIgnoreCase("kolor")) {
												colorKolor = element3.getTextContent();
												if (!colorKolor.equals("")) {
													try {
														// validates the color, invalid ones are dropped
														Color.parseColor(colorKolor);
													} catch (IllegalArgumentException iae) {
														colorKolor = "";
													}
												}
											}
										}
										// For example, <Event><id>3</id><name>Fire</name></Event>
										// adds entry 3 with an empty Kolor, while id 0 or a
										// missing name adds nothing.
										if (id > 0 && !text.isEmpty()) {
											this.add(new EventBookEntry(id, text, colorKolor));
										}

									}
								}
							}
						}
					}
				}

			} catch (Exception e) {
			}
		}

		return true;
	}

}
