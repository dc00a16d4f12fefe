/*
 * Fills a fresh DBHelper with two link tables, sets the employee id and template list on the
 * static Global.User, and checks CommonFunctions.isPermissionToPost for assigned and unassigned
 * posts under two flag combinations.
 */
package pl.norvevia.Common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.norvevia.koios.koiosInspectionsPl.db.DBHelper;

/**
 * A post is open to the employees assigned to it; inspections also need one of the employee's
 * templates on the post.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionToPostTest {

    @Test
    public void assignmentAndTemplatesGrantThePost() {
        Global.dataSource = new DBHelper(RuntimeEnvironment.getApplication());
        // Employee 7 is assigned to posts 12 and 14; post 12 carries template 9 and post 14
        // template 10.
        Global.dataSource.parseSyncXml("<d>"
                + "<TABLE name=\"obiekty_inspektorzy\" count=\"2\"><r><id>1</id><id_posterunku>12</id_posterunku><id_pracownika>7</id_pracownika></r>"
                + "<r><id>2</id><id_posterunku>14</id_posterunku><id_pracownika>7</id_pracownika></r></TABLE>"
                + "<TABLE name=\"posterunki_szablony\" count=\"2\"><r><id>1</id><id_posterunku>12</id_posterunku><id_szablonu>9</id_szablonu></r>"
                + "<r><id>2</id><id_posterunku>14</id_posterunku><id_szablonu>10</id_szablonu></r></TABLE></d>");
        Global.User.IdEmployee = 7;
        // The employee's templates are given as a string, here just "9".
        Global.User.EmployeeTemplates = "9";

        // With the flags false, true the check also involves templates: post 12 has template 9,
        // which is among the employee's templates.
        assertTrue(CommonFunctions.isPermissionToPost(12, false, true));
        assertTrue(CommonFunctions.isPermissionToPost(14, true, false));
        // Post 14 only has template 10, so the template check refuses it, while the call with the
        // flags true, false accepted the same post on its assignment alone.
        assertFalse(CommonFunctions.isPermissionToPost(14, false, true));
        // No obiekty_inspektorzy row links employee 7 to post 13.
        assertFalse(CommonFunctions.isPermissionToPost(13, true, false));
    }
}
