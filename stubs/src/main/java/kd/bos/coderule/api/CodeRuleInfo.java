/* Stand-in of the platform class, written from its callers in this project: the code rule that numbers the bills of an entity. */
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
