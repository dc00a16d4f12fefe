/*
 * Holds one incident tied to a control point, with its list of question fields, and moves it
 * between XML strings, the local database and the device's last GPS fix. The constructor stamps
 * local and UTC start times and tries to take the current GPS position. Loaders fill the state
 * from different XML shapes: prLoadXml, prLoadIncidentNode, loadFromXML and fnLoadTempData.
 * prLoadIncidentKind and prLoadPointData pull names and scheme fields through Global.dataSource,
 * and getTempXml and getXml write the state back out. The shared fFields list is where loaded
 * answers are matched by field id, so scheme fields must exist before temp answers are applied.
 */
package pl.norvevia.Common.PointControlsBuffer;

import android.database.Cursor;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.QuestionTypes;
import pl.norvevia.Common.XmlDomParser;
import pl.norvevia.Data.UploadImage;

/**
 * Mutable incident state. Many members are public, so callers and the loaders below read and write
 * the same fields directly.
 */
public class IncidentData
{
	/**
	 * Every string starts as an empty string. Setters fed from a cursor or an XML node can still
	 * store whatever those return.
	 */
	private String IdPointControl = "", Name = "", PostName = "", AccountName = "", AccountCode="", AccountRemarks = "", ControlDate = "", ControlDateUTC = "";
	/**
	 * Changed only by a "postPointType" child inside a Control element read by prLoadIncidentNode.
	 */
	private int	 PostPointType = 0;
	/**
	 * Daily and Nightly default to true, and ChangedDate to false. Only prLoadIncidentNode and
	 * Update change them.
	 */
	private boolean Daily = true, Nightly = true, ChangedDate = false;
	/**
	 * The same list instance is returned by getPointControlFields and is read by both serializers.
	 * loadFromXML clears and refills it in place, so anyone holding the list sees the new
	 * contents.
	 */
	public PointControlFieldList fFields = new PointControlFieldList();
	/**
	 * Both stay 0 until an approved GPS fix, setPosition or a loader supplies values.
	 */
	private double Latitude = 0, Longitude = 0;
	private final String ObjectLatitude;
	private final String ObjectLongitude;
	/**
	 * Acts as a cache of the last check; getUncorrect recomputes it from the fields on every call.
	 */
	private boolean Uncorrect;
	
	/**
	 * -1 means not yet known; getXml replaces it with the logged-in user's id at write time and
	 * keeps that value.
	 */
	public int idEmployee;
	public int Incident_Id;
	public int Incident_idStatusu;
	public String Incident_Date;
	public String Incident_Number;
	public String Incident_Author;
	public String Incident_Rodzaj;
	public String Incident_Status;
	public String Incident_uwagi;
	public String Incident_opis;
	public String Incident_komentarz;
	public String ColorStr;
	public String InspectionStartTime;
	public String InspectionStartTimeUTC;
	public String internalId;
	/**
	 * -1 marks a source inspection id that is absent or could not be parsed.
	 */
	public int Source_inspection_id = -1;
	/**
	 * Records the temp row id last passed to fnLoadTempData.
	 */
	public int TempDataId = 0;

	public IncidentData()
	{
		ObjectLatitude = "";
		ObjectLongitude = "";
		Uncorrect = false;
		idObiektu = 0;
		idPosterunku = 0;
		idRodzaju = 0;
		idSzablonu = 0;
		// -1 here is the marker getXml checks before substituting the current user's id.
		idPracownika = -1;
		idEmployee = -1;

		Incident_Id = 0;
		Incident_idStatusu = 0;
	    Incident_Date = "";
		Incident_Number = "";
		Incident_Author = "";
		Incident_Rodzaj = "";
		Incident_Status = "";
		Incident_uwagi = "";
		Incident_opis = "";
		Incident_komentarz = "";
		ColorStr = "";
		InspectionStartTime = "";
		InspectionStartTimeUTC = "";
		internalId = "";
		Source_inspection_id = -1;
		TempDataId = 0;

		// Starts empty; loadFromXML fills it and copyUploadImagesToField distributes it onto
		// fields.
		uploadImages = new ArrayList<UploadImage>();

		// Must be set before prUpdateGPS, because the field is declared without an initializer and
		// would otherwise still hold Java's default false, skipping the GPS read.
		allowUpdateGPS = true;
		prUpdateGPS();
		
	    // Both formats are applied to the same Calendar instant, so the local and UTC start stamps
	    // name one moment.
	    Calendar c = Calendar.getInstance();

	    SimpleDateFormat df = Global.dateTimeFormat;
	    String startTimeControl = df.format(c.getTime());
	    
	    df = Global.dateTimeFormatUTC;
	    String startTimeControlUTC = df.format(c.getTime());
	    
	    InspectionStartTime = startTimeControl;
	    InspectionStartTimeUTC = startTimeControlUTC;
	}

	/**
	 * True when nameOrId equals Name ignoring case, or equals the decimal text of idRodzaju. For
	 * example, with idRodzaju 12, "12" matches but "012" does not.
	 */
	public boolean nameOrIdIsOk(String nameOrId)
	{
		if (Name.equalsIgnoreCase(nameOrId) || String.valueOf(idRodzaju).equalsIgnoreCase(nameOrId))
		{
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Copies the last GPS fix only when updates are allowed, a fix exists and
	 * CommonFunctions.fnLocationApproved accepts it. Otherwise the previous coordinates stay.
	 * After setPosition runs, calls here change nothing.
	 */
	public void prUpdateGPS()
	{
		if (allowUpdateGPS) if (Global.LastGPSLocation != null) if (CommonFunctions.fnLocationApproved(Global.LastGPSLocation)) 
		{
			double lat = Global.LastGPSLocation.getLatitude();
			double lon = Global.LastGPSLocation.getLongitude();

			setLatitude(lat);
			setLongitude(lon);
		}
	}

	private void setPostPointType(int type)
	{
		PostPointType = type;
	}
	
	public int getPostPointType()
	{
		return PostPointType;
	}
	
	public void setAcccountCode(String idKodObiektu)
	{
		AccountCode = idKodObiektu;
	}
	
	public String getAccountCode()
	{
		return AccountCode;
	}

	public String getIdPointControl()
	{
		return IdPointControl;
	}

	private void setIdPointControl(String s_idPointControl)
	{
		IdPointControl = s_idPointControl;
	}

	/**
	 * Public route to the private setter; other writers of IdPointControl are the XML loaders.
	 */
	public void setIdControl(String idControl)
	{
		setIdPointControl(idControl);
	}
	/**
	 * After construction these are 0, except idPracownika, which the constructor sets to -1.
	 */
	public int idPosterunku, idObiektu, idRodzaju, idSzablonu, idPracownika;

	private void setIdSzablonu(int s_idSzablonu)
	{
		idSzablonu = s_idSzablonu;
	}

	public String getName()
	{
		return Name;
	}

	public void setName(String name)
	{
		Name = name;
	}

	public String getPostName()
	{
		return PostName;
	}
	
	public int getIdPosterunku()
	{
		return idPosterunku;
	}

	public int getIdRodzaju()
	{
		return idRodzaju;
	}

	public void setPostName(String postName)
	{
		PostName = postName;
	}
	
	public String getAccountName()
	{
		return AccountName;
	}

	public void setAccountName(String accountName)
	{
		AccountName = accountName;
	}
	
	public String getAccountRemarks()
	{
		return AccountRemarks;
	}

	public void setAccountRemarks(String accountRemarks)
	{
		AccountRemarks = accountRemarks;
	}
	
	public String getControlDate()
	{
		return ControlDate;
	}

	private void setControlDate(String dateStr)
	{
		ControlDate = dateStr;
	}
	
	public String getControlDateUTC()
	{
		return ControlDateUTC;
	}

	private void setControlDateUTC(String dateStr)
	{
		ControlDateUTC = dateStr;
	}
	
	public boolean getDaily()
	{
		return Daily;
	}

	private void setDaily(boolean daily)
	{
		Daily = daily;
	}
	
	public boolean getNightly()
	{
		return Nightly;
	}

	private void setNightly(boolean nightly)
	{
		Nightly = nightly;
	}
	
	public boolean getChangedDate()
	{
		return ChangedDate;
	}

	private void setChangedDate(boolean changedDate)
	{
		ChangedDate = changedDate;
	}

	public PointControlFieldList getPointControlFields()
	{
		return fFields;
	}

	public double getLatitude()
	{
		return Latitude;
	}

	public void setLatitude(double latitude)
	{
		Latitude = latitude;
	}

	public double getLongitude()
	{
		return Longitude;
	}

	public void setLongitude(double longitude)
	{
		Longitude = longitude;
	}
	
	/**
	 * Clears allowUpdateGPS first, so later prUpdateGPS or updateLocation calls cannot overwrite
	 * this explicitly given position.
	 */
	public void setPosition(double latitude, double longitude)
	{
		allowUpdateGPS = false;
		
		setLatitude(latitude);
		setLongitude(longitude);
	}
	
	/**
	 * Recomputes the flag from the current fields before returning it, so the result follows the
	 * latest answers.
	 */
	public boolean getUncorrect()
	{
		CheckIfUncorrect();
		return Uncorrect;
	}


	/**
	 * Copies only the name, control date and day, night and changed-date flags from s_incident. It
	 * resets the coordinates to 0 and the flag to false, and leaves ids, fields, images and
	 * ControlDateUTC as they were.
	 */
	public void Update(IncidentData s_incident)
	{
		this.Name = s_incident.Name;
		this.ControlDate = s_incident.ControlDate;
		this.Daily = s_incident.Daily;
		this.Nightly = s_incident.Nightly;
		this.ChangedDate = s_incident.ChangedDate;
		this.Latitude = 0;
	    this.Longitude = 0;
	    this.Uncorrect = false;
	    
	}

	/**
	 * True as soon as any field reports itself uncorrect. An empty field list yields false.
	 */
	private void CheckIfUncorrect()
	{
		Uncorrect = false;

		for (int i = 0; i < fFields.size(); i++)
		{
			if (fFields.get(i).getUncorrect())
			{
				Uncorrect = true;
				break;
			}
		}
	}

	/**
	 * Reads a response whose root children carry ids, a Result flag, ControlData and
	 * ControlFieldsList. It returns the Result value only if the loop finishes. An empty string
	 * returns false. An ErrorCode element returns false at once, keeping whatever was read before
	 * it. Any exception, such as a non-numeric id, is caught and also yields false.
	 */
	public boolean prLoadXml(String sXml)
	{
		boolean ret = false;

		int buflength;

		buflength = sXml.length();
		if (buflength>0)
		{
			// Starts false, so a response without a Result element is reported as failure.
			boolean prResult = false;

			XmlDomParser xdp = new XmlDomParser("");
			try
			{
				// ReadFromString is checked first; if it reports failure nothing is changed and
				// false is returned.
				if (xdp.ReadFromString(sXml))
				{
					NodeList nl = xdp.getXmlDoc().getDocumentElement().getChildNodes();

					if (nl != null)
					{
						{
							for(int iNode=0; iNode < nl.getLength(); iNode++)
							{
								String name = nl.item(iNode).getNodeName();
								
								if (name.equalsIgnoreCase("RodzajKolor"))
								{
									ColorStr = nl.item(iNode).getTextContent().trim();
								}
								else
								if (name.equalsIgnoreCase("idRodzaju"))
								{
									// Both idRodzaju and Incident_idRodzaju write the same field,
									// so whichever appears later in the document wins.
									idRodzaju = Integer.parseInt(nl.item(iNode).getTextContent());
								}

								else
								if (name.equalsIgnoreCase("Incident_idRodzaju"))
								{
									idRodzaju = Integer.parseInt(nl.item(iNode).getTextContent());
								}
								
								
								else
								if (name.equalsIgnoreCase("idPosterunku"))
								{
									idPosterunku = Integer.parseInt(nl.item(iNode).getTextContent());
								}

								else
								if (name.equalsIgnoreCase("Incident_idPosterunku"))
								{
									// Same rule as for idRodzaju: the later of idPosterunku and
									// Incident_idPosterunku decides the value.
									idPosterunku = Integer.parseInt(nl.item(iNode).getTextContent());
								}

								else
								if (name.equalsIgnoreCase("idObiektu"))
								{
									idObiektu = Integer.parseInt(nl.item(iNode).getTextContent());
								}

								else if (name.equalsIgnoreCase("Result"))
								{
									// The text is not trimmed, so only "True" in any letter case
									// counts; "1" or " true" gives false.
									prResult = (nl.item(iNode).getTextContent().equalsIgnoreCase("True"));
								}
								else if (name.equalsIgnoreCase("ErrorCode"))
								{
									// ret is still false here, because it is only assigned after
									// the loop.
									return ret;
								}
								else if (name.equalsIgnoreCase("IdControl"))
								{
									setIdPointControl( nl.item(iNode).getTextContent() );
								}
								else if (name.equalsIgnoreCase("ControlData"))
								{
									// Only AccountName, AccountRemarks and PostName are taken from
									// ControlData; other children are ignored.
									NodeList nlFields = nl.item(iNode).getChildNodes();
									if (nlFields != null)
									{
										for(int iField=0; iField < nlFields.getLength(); iField++)
										{
											String fieldName = nlFields.item(iField).getNodeName();
											if (fieldName.equalsIgnoreCase("AccountName"))
											{
												setAccountName(nlFields.item(iField).getTextContent());
											}
											else if (fieldName.equalsIgnoreCase("AccountRemarks"))
											{
												setAccountRemarks(nlFields.item(iField).getTextContent());
											}
											else if (fieldName.equalsIgnoreCase("PostName"))
											{
												setPostName(nlFields.item(iField).getTextContent());
											}
										}
									}
								}

								else if (name.equalsIgnoreCase("ControlFieldsList"))
								{
									NodeList nlFields = nl.item(iNode).getChildNodes();
									if (nlFields != null)
									{
										fFields.prLoadNode(nlFields);
									}
								}
							}

							// Reached only when no ErrorCode element appeared and no parse error
							// occurred.
							ret = prResult;
						}
					} 
				}
			} catch (Exception e) {};
		}

		return ret;
	}

	/**
	 * Fills the incident from one incident element, matching child names case-insensitively.
	 * Integer children with empty text are skipped, so they keep their earlier values. Only
	 * NumberFormatException is caught, and it ends the loop, so children after a bad number are
	 * not read while earlier ones stay applied.
	 */
	void prLoadIncidentNode(Node incidentNode)
	{
		NodeList fields = incidentNode.getChildNodes();

		try
		{
			for(int ii=0;ii<fields.getLength();ii++)
			{
				Node n = fields.item(ii);

				String name = n.getNodeName();

				if (name.equalsIgnoreCase("RodzajKolor"))
				{
					ColorStr = n.getTextContent().trim();
				}
				else
				if (name.equalsIgnoreCase("id"))
				{
					if (!n.getTextContent().equals(""))
					{
						Incident_Id = Integer.parseInt(n.getTextContent());
					}
				}
				else
				if (name.equalsIgnoreCase("data"))
				{
					// Every 'T' in the text becomes a space, not only a separator. For example,
					// "xTy" becomes "x y".
					Incident_Date = n.getTextContent().replace('T',' ');
				}
				else
				if (name.equalsIgnoreCase("numer"))
				{
					// Keeps the text before the first '/': "15/B/7" gives "15", text without '/'
					// is kept whole, and empty text gives "".
					Incident_Number = n.getTextContent().split("/")[0];
				}
				else
				if (name.equalsIgnoreCase("utworzyl"))
				{
					Incident_Author = n.getTextContent();
				}
				else
				if (name.equalsIgnoreCase("rodzaj"))
				{
					Incident_Rodzaj = n.getTextContent();
				}
				else
				if (name.equalsIgnoreCase("status"))
				{
					Incident_Status = n.getTextContent();
				}
				else
				if (name.equalsIgnoreCase("idRodzaju"))
				{
					if (!n.getTextContent().equals(""))
					{
						idRodzaju = Integer.parseInt(n.getTextContent());
					}
				}
				else
				if (name.equalsIgnoreCase("idStatusu"))
				{
					if (!n.getTextContent().equals(""))
					{
						Incident_idStatusu = Integer.parseInt(n.getTextContent());
					}
				}
				else
				if (name.equalsIgnoreCase("idPosterunku"))
				{
					if (!n.getTextContent().equals(""))
					{
						idPosterunku = Integer.parseInt(n.getTextContent());
					}
				}
				else
				if (name.equalsIgnoreCase("idObiektu"))
				{
					if (!n.getTextContent().equals(""))
					{
						idObiektu = Integer.parseInt(n.getTextContent());
					}
				}

				else
				if (name.equalsIgnoreCase("uwagi"))
				{
					Incident_uwagi = n.getTextContent();
				}
				else
				if (name.equalsIgnoreCase("opis"))
				{
					Incident_opis = n.getTextContent();
				}

				else
				if (name.equalsIgnoreCase("source_inspection_id"))
				{
					// This child has its own try, so a bad value sets -1 and the remaining
					// children are still read.
					try {
						Source_inspection_id = Integer.parseInt(n.getTextContent());
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Source_inspection_id = -1;
					}
				}

				else
				if (name.equalsIgnoreCase("ControlFieldsList"))
				{
					fFields.prLoadNode(n.getChildNodes());
				}

				else
				if (name.equalsIgnoreCase("Control"))
				{
					// Reads the Control element's children into the point-control fields; name,
					// postName and the text fields accept empty text, unlike the numeric and
					// boolean ones.
					for(int ic=0;ic<n.getChildNodes().getLength();ic++)
					{
						Node nc = n.getChildNodes().item(ic);

						String name_control = nc.getNodeName();
						String content_control = nc.getTextContent();

						if (name_control.equalsIgnoreCase("idControl"))
						{
							if (!content_control.equals(""))
							{
								setIdPointControl(content_control);
							}
						}
						else
						if (name_control.equalsIgnoreCase("IdScheme"))
						{
							if (!content_control.equals(""))
							{
								setIdSzablonu(Integer.parseInt(content_control));
							}
						}
						else
						if (name_control.equalsIgnoreCase("name"))
						{
							setName(content_control);
						}
						else
						if (name_control.equalsIgnoreCase("postName"))
						{
							setPostName(content_control);
						}
						else
						if (name_control.equalsIgnoreCase("postPointType"))
						{
							if (!content_control.equals(""))
							{
								setPostPointType(Integer.parseInt(content_control));	
							}	
						}
						else
						if (name_control.equalsIgnoreCase("accountName"))
						{
							setAccountName(content_control);
						}
						else
						if (name_control.equalsIgnoreCase("accountRemarks"))
						{
							setAccountRemarks(content_control);
						}
						else
						if (name_control.equalsIgnoreCase("controlDate"))
						{
							setControlDate(content_control);
						}
						else
						if (name_control.equalsIgnoreCase("controlDateUTC"))
						{
							setControlDateUTC(content_control);
						}
						else
						if (name_control.equalsIgnoreCase("daily"))
						{
							if (!content_control.equals(""))
							{
								// Boolean.parseBoolean returns true only for "true" ignoring case,
								// so "1" or "yes" stores false.
								setDaily(Boolean.parseBoolean(content_control));	
							}	
						}
						else
						if (name_control.equalsIgnoreCase("nightly"))
						{
							if (!content_control.equals(""))
							{
								setNightly(Boolean.parseBoolean(content_control));	
							}	
						}
						else
						if (name_control.equalsIgnoreCase("changedDate"))
						{
							if (!content_control.equals(""))
							{
								setChangedDate(Boolean.parseBoolean(content_control));	
							}	
						}
					}
				}
			}
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the snapshot that fnLoadTempData reads back. It holds ids, description, control id,
	 * the current time as ControlDate, the stored start times, the coordinates and one Answer per
	 * field. The whole output is wrapped in a d element so it parses as one document. On
	 * IOException the body stays empty and the result is just the wrapper.
	 */
	public String getTempXml()
	{
		String res = "";

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try
		{
		    Calendar c = Calendar.getInstance();

		    SimpleDateFormat df = Global.dateTimeFormat;
		    // ControlDate is the time of this call, while startKontroli keeps the start time set
		    // at construction or loaded later.
		    String startTimeControl = df.format(c.getTime());
		    
		    df = Global.dateTimeFormatUTC;
		    String startTimeControlUTC = df.format(c.getTime());
		    
			serializer.setOutput(writer);

			CommonFunctions.xmlAdd(serializer, "idPosterunku", Integer.toString(idPosterunku));
			CommonFunctions.xmlAdd(serializer, "idRodzaju", Integer.toString(idRodzaju));
			CommonFunctions.xmlAdd(serializer, "idSzablonu", Integer.toString(idSzablonu));
			CommonFunctions.xmlAdd(serializer, "Incident_opis", Incident_opis);
			CommonFunctions.xmlAdd(serializer, "IdControl", getIdPointControl());
			
			CommonFunctions.xmlAdd(serializer, "ControlDate", startTimeControl);
			CommonFunctions.xmlAdd(serializer, "ControlDateUTC", startTimeControlUTC);
			
			CommonFunctions.xmlAdd(serializer, "startKontroli", InspectionStartTime);
		    CommonFunctions.xmlAdd(serializer, "startKontroliUTC", InspectionStartTimeUTC);
			
		    CommonFunctions.xmlAdd(serializer, "ControlLatitude", Double.toString(getLatitude()));
		    CommonFunctions.xmlAdd(serializer, "ControlLongitude", Double.toString(getLongitude()));

		    
			// Each Answer carries both field ids so a later load can match by either one.
			serializer.startTag("", "Answers");

			for (int i=0;i<fFields.size();i++)
			{
				serializer.startTag("", "Answer");

				serializer.startTag("", "IdControlField");
				serializer.cdsect(fFields.get(i).getIdControlField());
				serializer.endTag("", "IdControlField");

				serializer.startTag("", "IdControlSchemeField");
				serializer.cdsect(fFields.get(i).getIdTemplateFieldId());
				serializer.endTag("", "IdControlSchemeField");

				serializer.startTag("", "QuestionAnswer");
				// A null answer is written as an empty CDATA section rather than failing.
				serializer.cdsect(fFields.get(i).getAnswer()!=null?fFields.get(i).getAnswer():"");
				serializer.endTag("", "QuestionAnswer");

				serializer.endTag("", "Answer");
			}

			serializer.endTag("", "Answers");

			serializer.endDocument();

			res = writer.toString();

			res = res.trim();

			// Escaped angle brackets anywhere in the output are turned back into raw characters,
			// so values written with text escaping end up with literal brackets.
			res = res.replaceAll("&lt;", "<");
			res = res.replaceAll("&gt;", ">");
		}
		catch (IOException e) {
			e.printStackTrace();
		} 

		res = "<d>" + res + "</d>";
		
		return res;
	}

	
	
	/**
	 * Builds the upload document read back by loadFromXML. Missing internalId, idPracownika and
	 * idEmployee are filled here and stored on the object, so repeated calls emit the same values.
	 * Photo and Signature answers, and answers marked not applicable, are written empty. The image
	 * data goes into a separate Images section.
	 */
	public String getXml(boolean onlyForImportData)
	{
		String res = "";

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try
		{
		    Calendar c = Calendar.getInstance();

		    SimpleDateFormat df = Global.dateTimeFormat;
		    String startTimeControl = df.format(c.getTime());
		    
		    df = Global.dateTimeFormatUTC;
		    String startTimeControlUTC = df.format(c.getTime());
		    
		    boolean dailyInspection = true;
		    
		    Calendar cTime = Calendar.getInstance();
		    // cTime keeps the current time of day, but its year, month and day are replaced by the
		    // fixed ones set here. The comparison below then depends on how Global.StartDnia and
		    // Global.StartNocy are dated.
		    cTime.set(1970, 0, 1);
		    
           	// The bounds are strict, so a time exactly equal to either one counts as not daily.
           	if (cTime.after(Global.StartDnia) && cTime.before(Global.StartNocy)) dailyInspection = true;
        	else 																 dailyInspection = false;

			serializer.setOutput(writer);
			
			   serializer.startTag("", "InternalId");
               // Generated once and kept, so a second call, or an id already loaded by
               // loadFromXML, reuses the same value.
               if (internalId.isEmpty()) internalId = CommonFunctions.fnInternalId();
			   serializer.cdsect(internalId);
			   serializer.endTag("", "InternalId");

			   serializer.startTag("", "Incident_idPosterunku");
			   serializer.cdsect(Integer.toString(idPosterunku));
			   serializer.endTag("", "Incident_idPosterunku");

			   serializer.startTag("", "Incident_idObiektu");
			   serializer.cdsect(Integer.toString(idObiektu));
			   serializer.endTag("", "Incident_idObiektu");

			   serializer.startTag("", "Incident_idPracownika");
			   // Substitutes Global.User.IdEmployee for the -1 marker and stores it, so the field
			   // is no longer -1 afterwards.
			   if (idPracownika == -1) idPracownika = Global.User.IdEmployee;
			   serializer.cdsect(Integer.toString(idPracownika));
			   serializer.endTag("", "Incident_idPracownika");

			   serializer.startTag("", "Incident_idRodzaju");
			   serializer.cdsect(Integer.toString(idRodzaju));
			   serializer.endTag("", "Incident_idRodzaju");

			   serializer.startTag("", "Incident_Description");
			   serializer.cdsect(Incident_opis);
			   serializer.endTag("", "Incident_Description");

			   serializer.startTag("", "IdControl");
			   serializer.cdsect(getIdPointControl());
			   serializer.endTag("", "IdControl");

			   serializer.startTag("", "IdScheme");
			   serializer.cdsect(Integer.toString(idSzablonu));
			   serializer.endTag("", "IdScheme");
			   
			   serializer.startTag("", "IdEmployee");
			   if (idEmployee == -1) idEmployee = Global.User.IdEmployee;
			   serializer.cdsect(Integer.toString(idEmployee));
			   serializer.endTag("", "IdEmployee");
			   
			   // IdPost repeats idPosterunku, which is also written as Incident_idPosterunku.
			   serializer.startTag("", "IdPost");
			   serializer.cdsect(Integer.toString(idPosterunku));
			   serializer.endTag("", "IdPost");
			   
			   serializer.startTag("", "IsDaily");
               // Written as escaped text rather than CDATA, unlike the other values.
               serializer.text(Boolean.toString(dailyInspection));
			   serializer.endTag("", "IsDaily");

			   serializer.startTag("", "ControlDate");
			   serializer.cdsect(startTimeControl);
			   serializer.endTag("", "ControlDate");
			   
			   serializer.startTag("", "ControlDateUTC");
			   serializer.cdsect(startTimeControlUTC);
			   serializer.endTag("", "ControlDateUTC");

			   serializer.startTag("", "startKontroli");
			   serializer.cdsect(InspectionStartTime);
			   serializer.endTag("", "startKontroli");
			   
			   serializer.startTag("", "startKontroliUTC");
			   serializer.cdsect(InspectionStartTimeUTC);
			   serializer.endTag("", "startKontroliUTC");

			   serializer.startTag("", "ControlLatitude");
			   serializer.cdsect(Double.toString(getLatitude()));
			   serializer.endTag("", "ControlLatitude");

			   serializer.startTag("", "ControlLongitude");
			   serializer.cdsect(Double.toString(getLongitude()));
			   serializer.endTag("", "ControlLongitude");
			
			   serializer.startTag("", "ControlUncorrect");
			   // Calls getUncorrect, which recomputes the flag from every field before it is
			   // written.
			   serializer.cdsect(getUncorrect() ? "true" : "false");
			   serializer.endTag("", "ControlUncorrect");
			
			   serializer.startTag("", "Answers");

			for (int i=0;i<fFields.size();i++)
			{
				serializer.startTag("", "Answer");

				serializer.startTag("", "QuestionAnswer");
				if (!fFields.get(i).getNotApplicableValue())
				{
					// Photo and Signature answers are left empty because their content is emitted
					// in the Images section.
					if ( fFields.get(i).getQuestionType() == QuestionTypes.Photo || (fFields.get(i).getQuestionType() == QuestionTypes.Signature) )
					{
						serializer.cdsect("");
					}
					else serializer.cdsect(fFields.get(i).getAnswer()!=null?fFields.get(i).getAnswer():"");
				}
				else
				{
					serializer.cdsect("");
				}
				serializer.endTag("", "QuestionAnswer");

				serializer.startTag("", "QuestionType");
				serializer.cdsect(String.valueOf(fFields.get(i).getQuestionType()));
				serializer.endTag("", "QuestionType");

				serializer.startTag("", "IdControlField");
				serializer.cdsect(fFields.get(i).getIdControlField());
				serializer.endTag("", "IdControlField");

				serializer.startTag("", "IdControlSchemeField");
				serializer.cdsect(fFields.get(i).getIdTemplateFieldId());
				serializer.endTag("", "IdControlSchemeField");

				serializer.startTag("", "QuestionUncorrect");
				serializer.cdsect(fFields.get(i).getUncorrect()?"true":"false");
				serializer.endTag("", "QuestionUncorrect");

				// czasOdpowiedzi is omitted entirely when the field has no answer time.
				if (!fFields.get(i).getTime().isEmpty())
				{
					serializer.startTag("", "czasOdpowiedzi");
					serializer.cdsect(fFields.get(i).getTime());
					serializer.endTag("", "czasOdpowiedzi");
				}
								
				serializer.startTag("", "NotApplicable");
				serializer.cdsect(Boolean.toString(fFields.get(i).getNotApplicableValue()));
				serializer.endTag("", "NotApplicable");

				serializer.endTag("", "Answer");
			}

			serializer.endTag("", "Answers");
			
			// A second pass over the fields collects images only from applicable Photo or
			// Signature fields, so images on other field types are never sent.
			serializer.startTag("", "Images");

			for (int i=0;i<fFields.size();i++)
			{
				PointControlField pcf = fFields.get(i);

				if (!pcf.getNotApplicableValue() && ((pcf.getQuestionType() == QuestionTypes.Photo) || (pcf.getQuestionType() == QuestionTypes.Signature)) )
				{
					for (int idx=0;idx<pcf.uploadImages.size();idx++)
					{
						UploadImage ui = pcf.uploadImages.get(idx);

						// Images with empty data are skipped, so a field may contribute fewer
						// entries than its list holds.
						if (!ui.image.isEmpty())
						{
							serializer.startTag("", "Image");

							serializer.startTag("", "IdControlField");
							serializer.cdsect(ui.IdControlField);
							serializer.endTag("", "IdControlField");

							serializer.startTag("", "IdControlSchemeField");
							serializer.cdsect(ui.IdControlSchemeField);
							serializer.endTag("", "IdControlSchemeField");

							serializer.startTag("", "ImageData");
							serializer.cdsect(ui.image);
							serializer.endTag("", "ImageData");

							serializer.startTag("", "ImageOrientation");
							// A constant "1" is written for every image, regardless of any
							// orientation stored on it.
							serializer.cdsect("1");
							serializer.endTag("", "ImageOrientation");

							serializer.endTag("", "Image");
						}
					}
				}
			}

			serializer.endTag("", "Images");

			serializer.endDocument();

			res = writer.toString();

			res = res.trim();

			res = res.replaceAll("&lt;", "<");
			res = res.replaceAll("&gt;", ">");
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// Unlike getTempXml, this output has no wrapping root; loadFromXML adds one when parsing.
		return res;
	}

	/**
	 * Sets idRodzaju before the lookup, so it changes even when no row exists. The name, colour
	 * and scheme id come from the first row only. The local idSzablonu hides the field, which
	 * changes only through setIdSzablonu, and scheme fields load only for a positive id.
	 */
	public void prLoadIncidentKind(int s_idRodzaju)
	{
		idRodzaju = s_idRodzaju;

		Cursor cRodzaj = Global.dataSource.get_incydenty_rodzaj(s_idRodzaju);

		int idSzablonu = 0;

		if (cRodzaj.moveToFirst())
		{
			idSzablonu = cRodzaj.getInt(cRodzaj.getColumnIndex("id_szablonu"));
			setName( cRodzaj.getString(cRodzaj.getColumnIndex("nazwa")) );
			ColorStr = cRodzaj.getString(cRodzaj.getColumnIndex("kolor"));
		}

		// The cursor is closed before prLoadSchemeFields, so only one cursor from this method is
		// open at a time.
		if (!cRodzaj.isClosed()) cRodzaj.close();

		if (idSzablonu>0)
		{
			setIdSzablonu(idSzablonu);
			fFields.prLoadSchemeFields(idSzablonu);
		}
	}

	/**
	 * Both ids are stored even when no post row is found; the names and remarks change only if the
	 * row exists.
	 */
	public void prLoadPointData(int s_idObiektu, int s_idPosterunku)
	{
		idPosterunku = s_idPosterunku;
		idObiektu = s_idObiektu;

		Cursor cPoint = Global.dataSource.get_posterunek(s_idPosterunku);

		if (cPoint.moveToFirst())
		{
			setPostName( cPoint.getString(cPoint.getColumnIndex("nazwa")) );
			setAccountName( cPoint.getString(cPoint.getColumnIndex("obiekt")) );
			setAccountRemarks( cPoint.getString(cPoint.getColumnIndex("uwagi")) );
		}

		if (!cPoint.isClosed()) cPoint.close();
	}

	/**
	 * Restores a draft saved as getTempXml output in the temp row's "dane" column. The idRodzaju
	 * element loads scheme fields through prLoadIncidentKind. Answers can only match fields that
	 * exist at that point, and getTempXml writes idRodzaju before Answers. Any exception stops
	 * further reading, but the cursor is still closed afterwards.
	 */
	public void fnLoadTempData(int tempDataId)
	{
		TempDataId = tempDataId;
		
		Cursor cTemp = Global.dataSource.get_temp_data( Integer.toString(tempDataId) );

		String tempPointControlTxt = "";

		if (cTemp.moveToFirst())
		{
			tempPointControlTxt = cTemp.getString(cTemp.getColumnIndex("dane"));
			
			if (tempPointControlTxt.length() > 0)
			{
				XmlDomParser xdp = new XmlDomParser("");
				try
				{
					if (xdp.ReadFromString(tempPointControlTxt))
					{
						NodeList nl = xdp.getXmlDoc().getDocumentElement().getChildNodes();

						if (nl != null)
						{
							{
								for(int iNode=0; iNode < nl.getLength(); iNode++)
								{
									String name = nl.item(iNode).getNodeName();
									
									if (name.equalsIgnoreCase("startKontroli"))
									{
										InspectionStartTime = nl.item(iNode).getTextContent();
									}
									else if (name.equalsIgnoreCase("startKontroliUTC"))
									{
										InspectionStartTimeUTC = nl.item(iNode).getTextContent();
									}
									else
									if (name.equalsIgnoreCase("idSzablonu"))
									{
										// getTempXml writes idSzablonu before idRodzaju, so the
										// scheme id set here is then replaced by the one
										// prLoadIncidentKind reads from the database.
										idSzablonu = Integer.parseInt(nl.item(iNode).getTextContent());
									}
									else
									if (name.equalsIgnoreCase("idRodzaju"))
									{
										idRodzaju = Integer.parseInt(nl.item(iNode).getTextContent());

										prLoadIncidentKind(idRodzaju);
									}
									else if (name.equalsIgnoreCase("idPosterunku"))
									{
										idPosterunku = Integer.parseInt(nl.item(iNode).getTextContent());
										// The object id is looked up from the post rather than
										// read from the XML.
										idObiektu = Global.dataSource.getIdObiektu(idPosterunku);

										prLoadPointData(idObiektu, idPosterunku);
									}
									else if (name.equalsIgnoreCase("Incident_opis"))
									{
										Incident_opis = nl.item(iNode).getTextContent();
									}
									else if (name.equalsIgnoreCase("ControlLatitude"))
									{
										setLatitude(Double.parseDouble(nl.item(iNode).getTextContent()));
									}
									else if (name.equalsIgnoreCase("ControlLongitude"))
									{
										setLongitude(Double.parseDouble(nl.item(iNode).getTextContent()));
									}
									else if (name.equalsIgnoreCase("Answers"))
									{
										NodeList nlAnswers = nl.item(iNode).getChildNodes();
										if (nlAnswers != null)
										{
											for(int iAnswer=0; iAnswer < nlAnswers.getLength(); iAnswer++)
											{
												Node answerNode = nlAnswers.item(iAnswer);

												int idField = 0;
												int idTemplateField = 0;
												// Values default to 0 or empty, so an answer missing
												// an id matches nothing and a missing answer text is
												// applied as an empty string.
												String fieldAnswer = "";
												String orientation = "";

												for(int iFieldData=0; iFieldData < answerNode.getChildNodes().getLength(); iFieldData++)
												{
													Node n = answerNode.getChildNodes().item(iFieldData);
													String nodeName = n.getNodeName();

													if (nodeName.equalsIgnoreCase("IdControlField"))
													{
														if (!n.getTextContent().equals(""))
														{
															idField = Integer.parseInt(n.getTextContent());
														}
													}
													else if (nodeName.equalsIgnoreCase("IdControlSchemeField"))
													{
														if (!n.getTextContent().equals(""))
														{
															idTemplateField = Integer.parseInt(n.getTextContent());
														}
													}
													else if (nodeName.equalsIgnoreCase("QuestionAnswer"))
													{
														fieldAnswer = n.getTextContent().trim();
													}
													else if (nodeName.equalsIgnoreCase("ImagesOrientation"))
													{
														orientation = n.getTextContent().trim();
													}
												}
												
												PointControlField pcf = null;
												
												// The control field id is tried first; the template
												// field id is used only when the control id is 0 or
												// absent.
												if (idField>0)
												{	
													for ( int iField = 0; iField < fFields.size(); iField++ )
													{
														if (fFields.get(iField).getIdControlField().equals( Integer.toString(idField) ))
														{
															pcf = fFields.get(iField);
															break;
														}
													}
												}
												else
												if (idTemplateField>0)
												{	
													for ( int iField = 0; iField < fFields.size(); iField++ )
													{
														if (fFields.get(iField).getIdTemplateFieldId().equals( Integer.toString(idTemplateField) ))
														{
															pcf = fFields.get(iField);
															break;
														}
													}
												}
												
												// Answers that match no field are dropped without
												// error.
												if (pcf!=null) 
												{
													pcf.setAnswer(fieldAnswer, orientation);
												}
											}
										}
									}
									else if (name.equalsIgnoreCase("Images"))
									{
										NodeList nlImages = nl.item(iNode).getChildNodes();
										if (nlImages != null)
										{
											for(int iImage=0; iImage < nlImages.getLength(); iImage++)
											{
												Node imageNode = nlImages.item(iImage);

												int idField = 0;
												int idTemplateField = 0;
												int seq = 0;
												String image = "";
												String orientation = "";

												for(int iFieldData=0; iFieldData < imageNode.getChildNodes().getLength(); iFieldData++)
												{
													Node n = imageNode.getChildNodes().item(iFieldData);
													String nodeName = n.getNodeName();

													if (nodeName.equalsIgnoreCase("IdControlField"))
													{
														if (!n.getTextContent().equals(""))
														{
															idField = Integer.parseInt(n.getTextContent());
														}
													}
													else if (nodeName.equalsIgnoreCase("IdControlSchemeField"))
													{
														if (!n.getTextContent().equals(""))
														{
															idTemplateField = Integer.parseInt(n.getTextContent());
														}
													}
													else if (nodeName.equalsIgnoreCase("Seq"))
													{
														if (!n.getTextContent().equals(""))
														{
															seq = Integer.parseInt(n.getTextContent());
														}
													}
													else if (nodeName.equalsIgnoreCase("ImageData"))
													{
														image = n.getTextContent().trim();
													}
													else if (nodeName.equalsIgnoreCase("ImageOrientation"))
													{
														orientation = n.getTextContent().trim();
													}
												}
												
												PointControlField pcf = null;
												
												if (idField>0)
												{	
													for ( int iField = 0; iField < fFields.size(); iField++ )
													{
														if (   fFields.get(iField).getIdControlField().equals( Integer.toString(idField) ))
														{
															// An image attaches only when the matching field
															// also sits at position seq-1. For example, Seq 3
															// needs the field at index 2. A missing Seq leaves
															// 0, so such images never attach.
															if ( (seq-1) == iField) 
															{
																pcf = fFields.get(iField);
																break;
															}	
														}
													}
												}
												else
												if (idTemplateField>0)
												{	
													for ( int iField = 0; iField < fFields.size(); iField++ )
													{
														if (   fFields.get(iField).getIdTemplateFieldId().equals( Integer.toString(idTemplateField) ))
														{
															if ( (seq-1) == iField )
															{	 
																pcf = fFields.get(iField);
																break;
															}	
														}
													}
												}
												
												if (pcf!=null) 
												{
													pcf.addImageToList(image, orientation);
												}

											}
										}
									}
								}
							} 
						}
					}
				} catch (Exception e) {};
			}
		}

		if (!cTemp.isClosed()) cTemp.close();
	}
	
	/**
	 * Both branches call prUpdateGPS, so the result depends only on allowUpdateGPS and the GPS
	 * state, not on bUpdateGps.
	 */
	public void updateLocation(boolean bUpdateGps)
	{
		if (bUpdateGps)
		{
			prUpdateGPS();
		}
		else
		{
			prUpdateGPS();
		}		
	}

	/**
	 * Filled by loadFromXML and spread onto fields by copyUploadImagesToField; uploadImagesIsRead
	 * checks it.
	 */
	public ArrayList<UploadImage> uploadImages;
	/**
	 * Public, so setting it back to true re-enables GPS updates after setPosition cleared it.
	 */
	public boolean allowUpdateGPS;
	
	/**
	 * Every field of type QRCode gets qrCodeValue as both its QR value and its answer, and its
	 * time is stamped. Other fields are untouched, and without a QR field nothing changes.
	 */
	public void makePatrolModeIncident(String qrCodeValue)
	{
		for (PointControlField pcf: fFields)
		{
			if (pcf.getQuestionType() == QuestionTypes.QRCode)
			{
				pcf.QrCodeValue = qrCodeValue;
				pcf.setAnswer(qrCodeValue);
				pcf.setTime();
			}
		}
	}
	
	public void copyUploadImagesToField()
	{
		for (PointControlField pcf: fFields)
		{
    		// Every field's image list is emptied first, so calling this twice does not duplicate
    		// images.
    		pcf.uploadImages.clear();
    	}
		
    	for (int i=0;i<uploadImages.size();i++)
    	{
    		UploadImage ui = uploadImages.get(i);
    		
    		for (PointControlField pcf: fFields)
    		{
    			// Matching uses the template field id ignoring case. An image can land on several
    			// fields sharing that id, and images matching no field stay only in uploadImages.
    			if (ui.IdControlSchemeField.equalsIgnoreCase(pcf.getIdTemplateFieldId()))
    			{
    				pcf.uploadImages.add(ui);
    			}
    		}
    	}
	}
	
	/**
	 * Reads back the getXml format, wrapping it in a d element because getXml emits no root. It
	 * rebuilds fFields and uploadImages from new objects instead of consulting the scheme. It
	 * returns true once the text parses, even if no known tag appears. An empty string returns
	 * false, and an exception returns false while keeping what was read so far.
	 */
	public boolean loadFromXML(String incidentXML)
	{
		boolean prResult = false;

		int buflength;

		buflength = incidentXML.length();
		if (buflength>0)
		{
			String xml = "<d>" + incidentXML + "</d>";

			XmlDomParser xdp = new XmlDomParser("");
			try
			{
				if (xdp.ReadFromString(xml))
				{
					NodeList nl = xdp.getXmlDoc().getDocumentElement().getChildNodes();

					if (nl != null)
					{
						{
							for(int iNode=0; iNode < nl.getLength(); iNode++)
							{
								String name = nl.item(iNode).getNodeName();

								if (name.equalsIgnoreCase("InternalId"))
								{
									internalId = nl.item(iNode).getTextContent();
								}
								else 
								if (name.equalsIgnoreCase("Incident_idPosterunku"))
								{
									idPosterunku = Integer.parseInt(nl.item(iNode).getTextContent());
								}
								else 
								if (name.equalsIgnoreCase("Incident_idObiektu"))
								{
									idObiektu = Integer.parseInt(nl.item(iNode).getTextContent());
								}
								else 
								if (name.equalsIgnoreCase("Incident_idPracownika"))
								{
									idPracownika = Integer.parseInt(nl.item(iNode).getTextContent());
								}
								else 
								if (name.equalsIgnoreCase("Incident_idRodzaju"))
								{
									idRodzaju = Integer.parseInt(nl.item(iNode).getTextContent());
								}
								else 
								if (name.equalsIgnoreCase("Incident_Description"))
								{
									Incident_opis = nl.item(iNode).getTextContent();
								}
								else 
								if (name.equalsIgnoreCase("IdControl"))
								{
									setIdPointControl(nl.item(iNode).getTextContent());
								}
								else 
								if (name.equalsIgnoreCase("IdScheme"))
								{
									idSzablonu = Integer.parseInt(nl.item(iNode).getTextContent());
								}
								else 
								if (name.equalsIgnoreCase("IdEmployee"))
								{
									idEmployee = Integer.parseInt(nl.item(iNode).getTextContent());
								}
								else 
								if (name.equalsIgnoreCase("IdPost"))
								{
									// IdPost follows Incident_idPosterunku in getXml output, so
									// this later value is the one kept.
									idPosterunku = Integer.parseInt(nl.item(iNode).getTextContent());
								}
								else 
								if (name.equalsIgnoreCase("ControlDate"))
								{
									setControlDate(nl.item(iNode).getTextContent());
								}
								else 
								if (name.equalsIgnoreCase("ControlDateUTC"))
								{
									setControlDateUTC(nl.item(iNode).getTextContent());
								}
								else 
								if (name.equalsIgnoreCase("startKontroli"))
								{
									InspectionStartTime = nl.item(iNode).getTextContent();
								}
								else 
								if (name.equalsIgnoreCase("startKontroliUTC"))
								{
									InspectionStartTimeUTC = nl.item(iNode).getTextContent();
								}
								else 
								if (name.equalsIgnoreCase("ControlLatitude"))
								{
									setLatitude(Double.parseDouble(nl.item(iNode).getTextContent()));
								}
								else 
								if (name.equalsIgnoreCase("ControlLongitude"))
								{
									setLongitude(Double.parseDouble(nl.item(iNode).getTextContent()));
								}	
								else 
								if (name.equalsIgnoreCase("Answers"))
								{
									NodeList nlAnswers = nl.item(iNode).getChildNodes();
									
									// The list is cleared before the null check, so an Answers
									// element always discards previously held fields.
									fFields.clear();
									
									if (nlAnswers != null)
									{
										for(int iAnswer=0; iAnswer < nlAnswers.getLength(); iAnswer++)
										{
											Node answerNode = nlAnswers.item(iAnswer);

											// Each Answer becomes a fresh field holding only what
											// the XML carries; question text or scheme details are
											// not looked up.
											PointControlField pcf = new PointControlField();
											
											for(int iFieldData=0; iFieldData < answerNode.getChildNodes().getLength(); iFieldData++)
											{
												Node n = answerNode.getChildNodes().item(iFieldData);
												String nodeName = n.getNodeName();

												if (nodeName.equalsIgnoreCase("IdControlField"))
												{
													pcf.setIdControlField(n.getTextContent());	
												}
												else 
												if (nodeName.equalsIgnoreCase("IdControlSchemeField"))
												{
													pcf.setIdTemplateFieldId(n.getTextContent());
												}
												else 
												if (nodeName.equalsIgnoreCase("QuestionAnswer"))
												{
													pcf.setAnswer(n.getTextContent());
												}
												else 
												if (nodeName.equalsIgnoreCase("czasOdpowiedzi"))
												{
													pcf.setTime(n.getTextContent());
												}
												else 
												if (nodeName.equalsIgnoreCase("czasOdpowiedziUTC"))
												{
													pcf.setTimeUTC(n.getTextContent());
												}
												else 
												if (nodeName.equalsIgnoreCase("NotApplicable"))
												{
													pcf.setNotApplicableValue(Boolean.parseBoolean(n.getTextContent().trim()));
												}
												else 
												if (nodeName.equalsIgnoreCase("QuestionType"))
												{
													pcf.setQuestionType(Integer.parseInt(n.getTextContent()));
												}
											}

											fFields.add(pcf);
										}
									}
								}
								else if (name.equalsIgnoreCase("Images"))
								{
									NodeList nlImages = nl.item(iNode).getChildNodes();

									// Cleared on each Images element, so only the last such
									// element's images survive.
									uploadImages.clear();
									
									if (nlImages != null)
									{
										for(int iImage=0; iImage < nlImages.getLength(); iImage++)
										{
											Node imageNode = nlImages.item(iImage);

											UploadImage ui = new UploadImage();

											for(int iFieldData=0; iFieldData < imageNode.getChildNodes().getLength(); iFieldData++)
											{
												Node n = imageNode.getChildNodes().item(iFieldData);
												String nodeName = n.getNodeName();

												if (nodeName.equalsIgnoreCase("IdControlField"))
												{
													ui.IdControlField = n.getTextContent();
												}
												else 
												if (nodeName.equalsIgnoreCase("IdControlSchemeField"))
												{
													ui.IdControlSchemeField = n.getTextContent();
												}
												else 
												if (nodeName.equalsIgnoreCase("ImageData"))
												{
													ui.image = n.getTextContent();
												}
												else 
												if (nodeName.equalsIgnoreCase("PhotoName"))
												{
													// A PhotoName child is the only source of the key
													// that uploadImagesIsRead checks.
													ui.key = n.getTextContent();
												}
												else if (nodeName.equalsIgnoreCase("ImageOrientation"))
												{
													ui.imageOrientation = n.getTextContent();
												}
											}

											uploadImages.add(ui);
										}
									}
								}
							}
						} 
					}

					// Set once ReadFromString succeeds and the loop ends, independent of which
					// tags were present.
					prResult = true;
				}
			} catch (Exception e) {prResult = false;};
		}

		return prResult;
	}
	
	/**
	 * Returns exactly what getXml(false) produces.
	 */
	public String getXmlWithPhotoName()
	{
		return getXml(false);
	}

	/**
	 * True when every upload image has a non-empty key; an empty list also gives true.
	 */
	public boolean uploadImagesIsRead()
	{
		boolean res = true;

		for (UploadImage ui: uploadImages)
		{
			if (ui.key.isEmpty()) 
			{
				res = false;
				break;
			}
		}

		return res;
	}	

}
