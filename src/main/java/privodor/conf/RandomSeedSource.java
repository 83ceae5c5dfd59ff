package privodor.conf;

/**
 * Selects how Conf.resetRandomSeed and Conf.useNextRandomSeed choose seeds.
 */
public enum RandomSeedSource {
	/** Seeds counted up from the initial random seed, one per run.*/
	SEQUENTIAL,
	/** Seeds taken from the system time, as in Conf.setRandomSeedUsingCurrentTime().*/
	CLOCK;
}
