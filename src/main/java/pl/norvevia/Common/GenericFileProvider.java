package pl.norvevia.Common;

import androidx.core.content.FileProvider;

/**
 * The application's FileProvider (authority pl.norvevia.koios.koiosInspectionsPl.provider).
 */
public class GenericFileProvider extends FileProvider {
}
