/*
 * Names the two template list types and tests a type string against them by exact, case-sensitive
 * match; a null argument throws NullPointerException.
 */
package pl.norvevia.Common;

public final class TemplatePriorityListType
{
    public static final String Type_Incidents = "incidents";
    public static final String Type_Inspections = "inspections";

    private TemplatePriorityListType()
    {

    }

    public static boolean isIncidents(String TemplateType)
    {
        return TemplateType.equals(Type_Incidents);
    }

    public static boolean isInspections(String TemplateType)
    {
        return TemplateType.equals(Type_Inspections);
    }
}
