package config;

/**
 * The configuration editor's start. Only the country flags that InstanceConfiguration reads are
 * here so far; the editor itself comes with its frame and tabs.
 */
public class YESEFTConfig {

	public static boolean USAflag;

	public static boolean Candaflag;
}
