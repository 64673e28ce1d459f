/* Stand-in of the platform interface, written from its callers in this project: a form plug-in,
 * which callbacks are sent back to. */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
