package app.base;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Declares no members; subclasses inherit only what ActivityResultContract provides.
 */
public abstract class AbstractBaseL extends ActivityResultContract {
}
