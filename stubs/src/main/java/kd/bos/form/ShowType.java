/* Stand-in of the platform enum, written from its callers in this project: how a form opens. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage,
    InContainer
}
