/*
 * What a team adjustment is generated from: the project, its team before the change, and the old
 * and new leader with their phone numbers.
 */
package kd.pmgt.pmas.business.helper.projadjust;

public class GenerateParam {
}
