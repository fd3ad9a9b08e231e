/*
 * Scores pairs of bytes read as 16-bit codes and accumulates the result in the confidence value
 * inherited from CharsetProber. The constructor points the inherited frequentChars field at the
 * static table below. Each call to feed reads the pair at one offset and joins the two bytes into
 * a char. It then adds to or subtracts from confidence depending on whether the code is in that
 * table, inside one fixed block, or inside one of many penalty ranges. Nothing here resets
 * confidence, so the total keeps growing over every call on the same instance, and the caller
 * decides which offsets to feed and in what order.
 */
package app.charset;

/**
 * Keeps no per-instance fields of its own: both the lookup table field and the running score live
 * in CharsetProber, so anything else that reads or writes frequentChars or confidence on an
 * instance sees the same values feed uses. Each call has a bounded effect: at most +1.5 from the
 * table, +1 from the block and -0.5 from one penalty range. Any single code therefore moves
 * confidence by somewhere between -0.5 and +2.5.
 */
public class DoubleByteFrequencyProber extends CharsetProber {
	/**
	 * Codes that earn the +1.5 bonus in feed, stored high byte first so each entry compares
	 * directly with the char built from a byte pair. Entries run in ascending order, which a
	 * binary search lookup like the one in feed depends on; an entry added out of order could be
	 * missed. Entries from A1A1 to ABF6 also fall in the block that feed rewards separately, so
	 * they score 2.5 unless a penalty range covers them. The array is static and is shared by
	 * every instance through the assignment in the constructor.
	 */
	private static final char[] frequentChars2 = {
		'\u8866', '\u8895', '\u8a50', '\u8def', '\u8fa5', '\u9059',
		'\u9092', '\u92c7', '\u92cc', '\u92d4', '\u92d7', '\u957a',
		'\u958a', '\u95b1', '\u9dd2', '\u9f4c', '\u9fba', '\u9fde',
		'\ua19a', '\ua1a1', '\ua1a2', '\ua1a3', '\ua1a5', '\ua1a6',
		'\ua1a8', '\ua1aa', '\ua1ab', '\ua1ac', '\ua1ad', '\ua1ae',
		'\ua1af', '\ua1b0', '\ua1b1', '\ua1b2', '\ua1b3', '\ua1b4',
		'\ua1b5', '\ua1b6', '\ua1b7', '\ua1b8', '\ua1b9', '\ua1ba',
		'\ua1bb', '\ua1bc', '\ua1bd', '\ua1c1', '\ua1c2', '\ua1c3',
		'\ua1c4', '\ua1c5', '\ua1c7', '\ua1c8', '\ua1c9', '\ua1ca',
		'\ua1cb', '\ua1cc', '\ua1cd', '\ua1ce', '\ua1cf', '\ua1d0',
		'\ua1d1', '\ua1d2', '\ua1d3', '\ua1d4', '\ua1d5', '\ua1d6',
		'\ua1d8', '\ua1d9', '\ua1da', '\ua1db', '\ua1dc', '\ua1dd',
		'\ua1de', '\ua1df', '\ua1e0', '\ua1e1', '\ua1e2', '\ua1e3',
		'\ua1e4', '\ua1e5', '\ua1e6', '\ua1e7', '\ua1e8', '\ua1e9',
		'\ua1ea', '\ua1eb', '\ua1ec', '\ua1ed', '\ua1ee', '\ua1ef',
		'\ua1f0', '\ua1f1', '\ua1f2', '\ua1f3', '\ua1f4', '\ua1f5',
		'\ua1f6', '\ua1f7', '\ua1f8', '\ua1f9', '\ua1fa', '\ua1fb',
		'\ua1fc', '\ua1fd', '\ua1fe', '\ua2a1', '\ua2a2', '\ua2a3',
		'\ua2a4', '\ua2a6', '\ua2a9', '\ua2b1', '\ua2b2', '\ua2b3',
		'\ua2b5', '\ua2b6', '\ua2b7', '\ua2b8', '\ua2b9', '\ua2ba',
		'\ua2bb', '\ua2bc', '\ua2bd', '\ua2be', '\ua2bf', '\ua2c0',
		'\ua2c1', '\ua2c2', '\ua2c3', '\ua2c4', '\ua2c5', '\ua2c6',
		'\ua2c7', '\ua2c8', '\ua2c9', '\ua2ca', '\ua2cb', '\ua2cc',
		'\ua2cd', '\ua2ce', '\ua2cf', '\ua2d0', '\ua2d1', '\ua2d5',
		'\ua2d6', '\ua2d7', '\ua2d8', '\ua2d9', '\ua2da', '\ua2db',
		'\ua2dc', '\ua2dd', '\ua2de', '\ua2df', '\ua2e0', '\ua2e1',
		'\ua2e2', '\ua2e3', '\ua2e4', '\ua2e5', '\ua35a', '\ua3a1',
		'\ua3a2', '\ua3a3', '\ua3a4', '\ua3a5', '\ua3a6', '\ua3a7',
		'\ua3a8', '\ua3a9', '\ua3aa', '\ua3ab', '\ua3ac', '\ua3ad',
		'\ua3ae', '\ua3af', '\ua3b0', '\ua3b1', '\ua3b2', '\ua3b3',
		'\ua3b4', '\ua3b5', '\ua3b6', '\ua3b7', '\ua3b8', '\ua3b9',
		'\ua3ba', '\ua3bb', '\ua3bc', '\ua3bd', '\ua3be', '\ua3bf',
		'\ua3c0', '\ua3c1', '\ua3c2', '\ua3c3', '\ua3c4', '\ua3c5',
		'\ua3c6', '\ua3c7', '\ua3c8', '\ua3c9', '\ua3ca', '\ua3cb',
		'\ua3cc', '\ua3cd', '\ua3ce', '\ua3cf', '\ua3d0', '\ua3d1',
		'\ua3d2', '\ua3d3', '\ua3d4', '\ua3d5', '\ua3d6', '\ua3d7',
		'\ua3d8', '\ua3d9', '\ua3da', '\ua3db', '\ua3dc', '\ua3dd',
		'\ua3de', '\ua3df', '\ua3e0', '\ua3e1', '\ua3e2', '\ua3e3',
		'\ua3e4', '\ua3e5', '\ua3e6', '\ua3e7', '\ua3e8', '\ua3e9',
		'\ua3ea', '\ua3eb', '\ua3ec', '\ua3ed', '\ua3ee', '\ua3ef',
		'\ua3f0', '\ua3f1', '\ua3f2', '\ua3f3', '\ua3f4', '\ua3f5',
		'\ua3f6', '\ua3f7', '\ua3f8', '\ua3f9', '\ua3fa', '\ua3fb',
		'\ua3fc', '\ua3fd', '\ua3fe', '\ua4a1', '\ua4a2', '\ua4a3',
		'\ua4a4', '\ua4a5', '\ua4a6', '\ua4a7', '\ua4a8', '\ua4a9',
		'\ua4aa', '\ua4ab', '\ua4ac', '\ua4ad', '\ua4ae', '\ua4af',
		'\ua4b0', '\ua4b1', '\ua4b2', '\ua4b3', '\ua4b4', '\ua4b5',
		'\ua4b6', '\ua4b7', '\ua4b8', '\ua4b9', '\ua4ba', '\ua4bb',
		'\ua4bc', '\ua4bd', '\ua4be', '\ua4bf', '\ua4c0', '\ua4c1',
		'\ua4c2', '\ua4c3', '\ua4c4', '\ua4c5', '\ua4c6', '\ua4c7',
		'\ua4c8', '\ua4c9', '\ua4ca', '\ua4cb', '\ua4cc', '\ua4cd',
		'\ua4ce', '\ua4cf', '\ua4d0', '\ua4d1', '\ua4d2', '\ua4d3',
		'\ua4d4', '\ua4d5', '\ua4d6', '\ua4d7', '\ua4d8', '\ua4d9',
		'\ua4da', '\ua4db', '\ua4dc', '\ua4dd', '\ua4de', '\ua4df',
		'\ua4e0', '\ua4e1', '\ua4e2', '\ua4e3', '\ua4e4', '\ua4e5',
		'\ua4e6', '\ua4e7', '\ua4e8', '\ua4e9', '\ua4ea', '\ua4eb',
		'\ua4ec', '\ua4ed', '\ua4ee', '\ua4ef', '\ua4f0', '\ua4f1',
		'\ua4f2', '\ua4f3', '\ua4f4', '\ua4f5', '\ua4f6', '\ua4f7',
		'\ua4f8', '\ua4f9', '\ua4fa', '\ua4fb', '\ua4fc', '\ua4fd',
		'\ua4fe', '\ua5a1', '\ua5a2', '\ua5a3', '\ua5a4', '\ua5a5',
		'\ua5a6', '\ua5a7', '\ua5a8', '\ua5a9', '\ua5aa', '\ua5b0',
		'\ua5b1', '\ua5b2', '\ua5b3', '\ua5b4', '\ua5b5', '\ua5b6',
		'\ua5b7', '\ua5b8', '\ua5b9', '\ua6a1', '\ua6a2', '\ua6a3',
		'\ua6a4', '\ua6a5', '\ua6a6', '\ua6a7', '\ua6a8', '\ua6a9',
		'\ua6aa', '\ua6ab', '\ua6ac', '\ua6ad', '\ua6ae', '\ua6af',
		'\ua6b0', '\ua6b1', '\ua6b2', '\ua6b3', '\ua6b4', '\ua6b5',
		'\ua6b6', '\ua6b7', '\ua6b8', '\ua6b9', '\ua6ba', '\ua6bb',
		'\ua6bc', '\ua6bd', '\ua6be', '\ua6bf', '\ua6c0', '\ua6c1',
		'\ua6c2', '\ua6c3', '\ua6c4', '\ua6c5', '\ua6c6', '\ua6c7',
		'\ua6c8', '\ua6c9', '\ua6ca', '\ua6cb', '\ua6cc', '\ua6cd',
		'\ua6ce', '\ua6cf', '\ua6d0', '\ua6d1', '\ua6d2', '\ua6d3',
		'\ua6d4', '\ua6d5', '\ua6d6', '\ua6d7', '\ua6d8', '\ua6d9',
		'\ua6da', '\ua6db', '\ua6dc', '\ua6dd', '\ua6de', '\ua6df',
		'\ua6e0', '\ua6e1', '\ua6e2', '\ua6e3', '\ua6e4', '\ua7a1',
		'\ua7a2', '\ua7a3', '\ua7a4', '\ua7a5', '\ua7a6', '\ua7a7',
		'\ua7a8', '\ua7a9', '\ua7aa', '\ua7ab', '\ua7ac', '\ua7ad',
		'\ua7ae', '\ua7af', '\ua7b0', '\ua7b1', '\ua7b2', '\ua7b3',
		'\ua7b4', '\ua7b5', '\ua7b6', '\ua7b7', '\ua7b8', '\ua7b9',
		'\ua7ba', '\ua7bb', '\ua7bc', '\ua7bd', '\ua7be', '\ua7bf',
		'\ua7c0', '\ua7c1', '\ua7c2', '\ua7c3', '\ua7c4', '\ua7c5',
		'\ua7c6', '\ua7c7', '\ua7c8', '\ua7c9', '\ua7ca', '\ua7cb',
		'\ua7cc', '\ua7cd', '\ua7ce', '\ua7cf', '\ua7d0', '\ua7d1',
		'\ua7d2', '\ua7d3', '\ua7d4', '\ua7d5', '\ua7d6', '\ua7d7',
		'\ua7d8', '\ua7d9', '\ua7da', '\ua7db', '\ua7dc', '\ua7dd',
		'\ua7de', '\ua7df', '\ua7e0', '\ua7e1', '\ua7e2', '\ua7e3',
		'\ua7e4', '\ua7e5', '\ua7e6', '\ua7e7', '\ua7e8', '\ua7e9',
		'\ua7ea', '\ua7eb', '\ua7ec', '\ua7ed', '\ua7ee', '\ua7ef',
		'\ua8b1', '\ua8b2', '\ua8b3', '\ua8b4', '\ua8b5', '\ua8b6',
		'\ua8b7', '\ua8b8', '\ua8b9', '\ua8ba', '\ua8bb', '\ua8bc',
		'\ua8bd', '\ua8be', '\ua8bf', '\ua8c0', '\ua8c1', '\ua8c2',
		'\ua8c3', '\ua8c4', '\ua8c5', '\ua8c6', '\ua8c7', '\ua8c8',
		'\ua8c9', '\ua8ca', '\ua8cb', '\ua8cc', '\ua8cd', '\ua8ce',
		'\ua8cf', '\ua8d0', '\ua8d1', '\ua8d2', '\ua8d3', '\ua8d4',
		'\ua8d5', '\ua8d6', '\ua8d7', '\ua8d8', '\ua8d9', '\ua8da',
		'\ua8db', '\ua8dc', '\ua8dd', '\ua8de', '\ua8df', '\ua8e0',
		'\ua8e1', '\ua8e2', '\ua8e3', '\ua8e4', '\ua8e5', '\ua8e6',
		'\ua8e7', '\ua8e8', '\ua8e9', '\ua8ea', '\ua8eb', '\ua8ec',
		'\ua8ed', '\ua8ee', '\ua8ef', '\ua8f0', '\ua8f1', '\ua8f2',
		'\ua8f3', '\ua8f4', '\ua8f5', '\ua8f7', '\ua8f8', '\ua8fb',
		'\ua8fc', '\ua8fd', '\ua8fe', '\ua9b1', '\ua9b2', '\ua9b3',
		'\ua9b4', '\ua9b5', '\ua9b6', '\ua9b7', '\ua9b8', '\ua9b9',
		'\ua9ba', '\ua9bb', '\ua9bc', '\ua9bd', '\ua9be', '\ua9bf',
		'\ua9c0', '\ua9c1', '\ua9c2', '\ua9c3', '\ua9c4', '\ua9c5',
		'\ua9c6', '\ua9c7', '\ua9c8', '\ua9c9', '\ua9ca', '\ua9cb',
		'\ua9cc', '\ua9cd', '\ua9ce', '\ua9cf', '\ua9d0', '\ua9d1',
		'\ua9d2', '\ua9d3', '\ua9d4', '\ua9d5', '\ua9d6', '\ua9d7',
		'\ua9d8', '\ua9d9', '\ua9da', '\ua9db', '\ua9dc', '\ua9dd',
		'\ua9de', '\ua9df', '\ua9e0', '\ua9e1', '\ua9e2', '\ua9e3',
		'\ua9e4', '\ua9e5', '\ua9e6', '\ua9e7', '\ua9e8', '\ua9e9',
		'\ua9ea', '\ua9eb', '\ua9ec', '\ua9ed', '\ua9ee', '\ua9ef',
		'\ua9f0', '\ua9f1', '\ua9f2', '\ua9f3', '\ua9f4', '\ua9f5',
		'\ua9f9', '\ua9fa', '\ua9fb', '\ua9fc', '\ua9fd', '\ua9fe',
		'\uaa46', '\uaaa1', '\uaaa2', '\uaaa3', '\uaaa4', '\uaaa5',
		'\uaaa6', '\uaaa7', '\uaaa8', '\uaaa9', '\uaaaa', '\uaaab',
		'\uaaac', '\uaaad', '\uaaae', '\uaaaf', '\uaab0', '\uaab1',
		'\uaab2', '\uaab3', '\uaab4', '\uaab5', '\uaab6', '\uaab7',
		'\uaab8', '\uaab9', '\uaaba', '\uaabb', '\uaabc', '\uaabd',
		'\uaabe', '\uaabf', '\uaac0', '\uaac1', '\uaac2', '\uaac3',
		'\uaac4', '\uaac5', '\uaac6', '\uaac7', '\uaac8', '\uaac9',
		'\uaaca', '\uaacb', '\uaacc', '\uaacd', '\uaace', '\uaacf',
		'\uaad0', '\uaad1', '\uaad2', '\uaad3', '\uaad4', '\uaad5',
		'\uaad6', '\uaad7', '\uaad8', '\uaad9', '\uaada', '\uaadb',
		'\uaadc', '\uaadd', '\uaade', '\uaadf', '\uaae0', '\uaae1',
		'\uaae2', '\uaae3', '\uaae4', '\uaae5', '\uaae6', '\uaae7',
		'\uaae8', '\uaae9', '\uaaea', '\uaaeb', '\uaaec', '\uaaed',
		'\uaaee', '\uaaef', '\uaaf0', '\uaaf1', '\uaaf2', '\uaaf3',
		'\uaba1', '\uaba2', '\uaba3', '\uaba4', '\uaba5', '\uaba6',
		'\uaba7', '\uaba8', '\uaba9', '\uabaa', '\uabab', '\uabac',
		'\uabad', '\uabae', '\uabaf', '\uabb0', '\uabb1', '\uabb2',
		'\uabb3', '\uabb4', '\uabb5', '\uabb6', '\uabb7', '\uabb8',
		'\uabb9', '\uabba', '\uabbb', '\uabbc', '\uabbd', '\uabbe',
		'\uabbf', '\uabc0', '\uabc1', '\uabc2', '\uabc3', '\uabc4',
		'\uabc5', '\uabc6', '\uabc7', '\uabc8', '\uabc9', '\uabca',
		'\uabcb', '\uabcc', '\uabcd', '\uabce', '\uabcf', '\uabd0',
		'\uabd1', '\uabd2', '\uabd3', '\uabd4', '\uabd5', '\uabd6',
		'\uabd7', '\uabd8', '\uabd9', '\uabda', '\uabdb', '\uabdc',
		'\uabdd', '\uabde', '\uabdf', '\uabe0', '\uabe1', '\uabe2',
		'\uabe3', '\uabe4', '\uabe5', '\uabe6', '\uabe7', '\uabe8',
		'\uabe9', '\uabea', '\uabeb', '\uabec', '\uabed', '\uabee',
		'\uabef', '\uabf0', '\uabf1', '\uabf2', '\uabf3', '\uabf4',
		'\uabf5', '\uabf6', '\uad77', '\uae9d', '\uaf8b', '\ub0a1',
		'\ub0a2', '\ub0a3', '\ub0a4', '\ub0a5', '\ub0a8', '\ub0a9',
		'\ub0ad', '\ub1b8', '\ub1b9', '\ub1ba', '\ub1bb', '\ub1bc',
		'\ub1c0', '\ub1c1', '\ub1c3', '\ub1d7', '\ub1d8', '\ub1d9',
		'\ub1da', '\ub1db', '\ub1dd', '\ub1de', '\ub1e0', '\ub1e2',
		'\ub1e3', '\ub1e4', '\ub1e5', '\ub1e6', '\ub1e8', '\ub1e9',
		'\ub1eb', '\ub359', '\ub3aa', '\ub3ab', '\ub3ad', '\ub3ae',
		'\ub3af', '\ub3b2', '\ub3b3', '\ub3b6', '\ub483', '\ub4a9',
		'\ub4aa', '\ub4ab', '\ub4ac', '\ub4ad', '\ub4ae', '\ub4af',
		'\ub4b1', '\ub4c0', '\ub4c1', '\ub4c2', '\ub4c3', '\ub4c6',
		'\ub4c7', '\ub4c9', '\ub4cf', '\ub4d0', '\ub4d1', '\ub4d2',
		'\ub4d4', '\ub4d5', '\ub4d7', '\ub4d9', '\ub4da', '\ub4dc',
		'\ub4dd', '\ub4de', '\ub4e3', '\ub4e4', '\ub4e7', '\ub554',
		'\ub56e', '\ub5ce', '\ub5cf', '\ub5d0', '\ub5d1', '\ub5d2',
		'\ub5d3', '\ub5d5', '\ub5e5', '\ub5e6', '\ub5e7', '\ub5e8',
		'\ub5e9', '\ub5eb', '\ub5ec', '\ub5ee', '\ub5f0', '\ub5f1',
		'\ub5f2', '\ub5f3', '\ub5f4', '\ub5f5', '\ub5f6', '\ub5f9',
		'\ub6f3', '\ub6f4', '\ub6f5', '\ub6f6', '\ub6f7', '\ub6f8',
		'\ub6fb', '\ub7e7', '\ub7e8', '\ub7e9', '\ub7ea', '\ub7eb',
		'\ub7ec', '\ub7ee', '\ub8a3', '\ub8a4', '\ub8a5', '\ub8a6',
		'\ub8a7', '\ub8a8', '\ub8aa', '\ub8ae', '\ub8af', '\ub8b0',
		'\ub8b1', '\ub8b2', '\ub8b3', '\ub8b5', '\ub8b6', '\ub8b7',
		'\ub8b8', '\ub8ba', '\ub8bb', '\ub8be', '\ub8bf', '\ub8c1',
		'\ub947', '\ub9ab', '\ub9ac', '\ub9ae', '\ub9af', '\ub9b0',
		'\ub9b3', '\ub9b4', '\ub9b6', '\ub9c7', '\ub9c8', '\ub9c9',
		'\ub9ca', '\ub9cc', '\ub9cd', '\ub9ce', '\ub9cf', '\ub9d0',
		'\ub9d2', '\ub9d3', '\ub9d6', '\ub9d9', '\ub9da', '\ub9dd',
		'\ub9de', '\ub9df', '\ub9e3', '\ub9e4', '\ub9e6', '\uba76',
		'\uba9e', '\ubace', '\ubacf', '\ubad0', '\ubad1', '\ubad2',
		'\ubad5', '\ubad6', '\ubad8', '\ubaea', '\ubaeb', '\ubaec',
		'\ubaed', '\ubaee', '\ubaef', '\ubaf1', '\ubaf2', '\ubaf3',
		'\ubaf4', '\ubaf6', '\ubaf7', '\ubaf9', '\ubb51', '\ubec6',
		'\ubec7', '\ubec8', '\ubecb', '\ubecf', '\ubed0', '\ubed3',
		'\ubfec', '\ubfed', '\ubfee', '\ubfef', '\ubff2', '\ubff3',
		'\ubff5', '\uc047', '\uc04c', '\uc056', '\uc089', '\uc09d',
		'\uc0b8', '\uc0b9', '\uc0ba', '\uc0bb', '\uc0bd', '\uc0be',
		'\uc0c0', '\uc0cc', '\uc0cd', '\uc0ce', '\uc0cf', '\uc0d3',
		'\uc0d4', '\uc0d7', '\uc0da', '\uc0db', '\uc0dc', '\uc0de',
		'\uc0df', '\uc0e1', '\uc0e2', '\uc0e5', '\uc1d6', '\uc1d7',
		'\uc1d8', '\uc1d9', '\uc1dc', '\uc1dd', '\uc1df', '\uc1ee',
		'\uc1ef', '\uc1f0', '\uc1f1', '\uc1f2', '\uc1f3', '\uc1f5',
		'\uc1f6', '\uc1f7', '\uc1f8', '\uc1f9', '\uc1fa', '\uc1fc',
		'\uc1fd', '\uc2a1', '\uc2f7', '\uc2f8', '\uc2f9', '\uc2fb',
		'\uc2fc', '\uc2fd', '\uc3a2', '\uc3df', '\uc3e0', '\uc3e1',
		'\uc3e2', '\uc3e3', '\uc3e4', '\uc3e6', '\uc3f7', '\uc3f8',
		'\uc3f9', '\uc3fa', '\uc3fb', '\uc3fc', '\uc3fe', '\uc45a',
		'\uc467', '\uc4a1', '\uc4a2', '\uc4a3', '\uc4a4', '\uc4a5',
		'\uc4a7', '\uc4a8', '\uc4aa', '\uc4ab', '\uc4ac', '\uc4ad',
		'\uc4ae', '\uc4af', '\uc4b0', '\uc4b2', '\uc4ed', '\uc4ee',
		'\uc4ef', '\uc4f0', '\uc4f1', '\uc4f2', '\uc4f4', '\uc5a9',
		'\uc5aa', '\uc5ab', '\uc5ac', '\uc5ad', '\uc5ae', '\uc5af',
		'\uc5b0', '\uc5b1', '\uc5b2', '\uc5b3', '\uc5b4', '\uc5b5',
		'\uc5b7', '\uc5b8', '\uc5b9', '\uc5ba', '\uc5bb', '\uc5bd',
		'\uc5be', '\uc5c1', '\uc5f5', '\uc5f6', '\uc5f7', '\uc5f8',
		'\uc5f9', '\uc5fa', '\uc5fc', '\uc643', '\uc6ae', '\uc6af',
		'\uc6b0', '\uc6b1', '\uc6b2', '\uc6b4', '\uc6b5', '\uc6bc',
		'\uc6bd', '\uc6be', '\uc6bf', '\uc6c0', '\uc6c1', '\uc6c3',
		'\uc6c4', '\uc6c5', '\uc6c7', '\uc6c8', '\uc6ca', '\uc6cb',
		'\uc6ce', '\uc7aa', '\uc7ab', '\uc7ac', '\uc7ad', '\uc7ae',
		'\uc7b0', '\uc7b1', '\uc7b3', '\uc7c1', '\uc7c2', '\uc7c3',
		'\uc7c4', '\uc7c5', '\uc7c7', '\uc7c8', '\uc7c9', '\uc7ca',
		'\uc7cb', '\uc7cc', '\uc7ce', '\uc7cf', '\uc7d0', '\uc7d1',
		'\uc7d2', '\uc7d4', '\uc7d5', '\uc7d7', '\uc8c4', '\uc8c5',
		'\uc8c6', '\uc8c7', '\uc8c9', '\uc8cb', '\uc8e5', '\uc8e6',
		'\uc8e7', '\uc8e9', '\uc8ea', '\uc8ec', '\uc8ed', '\uc8ef',
		'\uc8f7', '\uc8f8', '\uc8f9', '\uc8fa', '\uc8fb', '\uc8fc',
		'\uc8fe'
	};

	/**
	 * Takes no arguments and does nothing beyond wiring the table. Confidence keeps whatever
	 * starting value CharsetProber gives it, so a fresh instance begins from that value rather
	 * than from any value set here.
	 */
	public DoubleByteFrequencyProber() {
		// Assigns the shared array itself, not a copy, so every instance reads the same table, and
		// a write into frequentChars through any instance would change the lookups of all of them.
		// Without this line, frequentChars keeps whatever CharsetProber gives it; if that is null,
		// the guard at the top of feed turns every call into a no-op.
		this.frequentChars = frequentChars2;
	}

	// Scores the two-byte code at offset: frequent codes and the A1A1-ABF6 block raise
	// the confidence, codes in the listed ranges lower it.
	@Override
	public void feed(byte[] buffer, int offset) {
		// Returns before reading the buffer when no table is set. In that case even the block
		// bonus and the penalty ranges, which do not need the table, are skipped and confidence
		// stays unchanged.
		if (frequentChars == null) return;
		// Both bytes of the pair must lie inside the buffer: offset must be non-negative and
		// offset + 1 must be a valid index. For a 10-byte buffer, offset 8 reads bytes 8 and 9,
		// while offset 9 fails the test because byte 10 does not exist, and the call changes
		// nothing. An odd trailing byte is therefore never scored, and a negative offset is
		// ignored rather than throwing.
		if (offset >= 0 && offset + 1 < buffer.length) {
			// Builds the code with the first byte as the high half and the second as the low half.
			// The & 0xff masks stop a byte of 0x80 or more from being read as a negative number.
			// For bytes A4 and A1 the result is A4A1, but without the mask on the second byte the
			// sum would add -0x5F instead of 0xA1 and give A3A1, a different code. Since the two
			// masked bytes together span 0 to 0xFFFF, the cast to char never loses bits.
			char c = (char)(((buffer[offset] & 0xff) << 8) + (buffer[offset + 1] & 0xff));
			// A non-negative result from CharsetProber.binarySearch over the whole table counts as
			// a hit and adds 1.5. This test is independent of the two that follow, so a listed
			// code can also collect the block bonus and a penalty. A6A1 is in the table, inside
			// A1A1 to ABF6 and inside the A66F to A98F penalty range, giving 1.5 + 1 - 0.5 = 2.0.
			// 8866 is in the table but in neither range, so it gives just 1.5.
			if (CharsetProber.binarySearch(c, frequentChars, frequentChars.length) >= 0) confidence += 1.5d;
			// The block bonus is inclusive at both ends and needs no table membership. An unlisted
			// code such as A380 still gets +1 here, then -0.5 from the A375 to A391 range below,
			// for a net +0.5. Because this is a separate if and not part of the chain below, the
			// bonus never stops a penalty from also applying.
			if (c >= '\ua1a1' && c <= '\uabf6') confidence += 1d;
			// Starts an else-if chain of inclusive ranges, each costing 0.5. A code is penalised
			// at most once, even if ranges were edited to overlap, because the first matching
			// range wins and the rest are not tested. A code outside every range, such as 4142
			// from two ASCII letters, passes through untouched. Some ranges cover listed codes:
			// B9B2 to B9B8 holds B9B3, which nets 1.5 - 0.5 = 1.0 because it lies outside the A1A1
			// to ABF6 block. To add a range, append another else-if of the same form; the order of
			// the chain matters only where ranges overlap.
			if (c >= '\u8166' && c <= '\u8198') confidence += -0.5d;
			else if (c >= '\u819d' && c <= '\u81a2') confidence += -0.5d;
			else if (c >= '\u81a9' && c <= '\u81b2') confidence += -0.5d;
			else if (c >= '\u81cb' && c <= '\u81e0') confidence += -0.5d;
			else if (c >= '\u82a6' && c <= '\u8373') confidence += -0.5d;
			else if (c >= '\u83b0' && c <= '\u83e1') confidence += -0.5d;
			else if (c >= '\u83f6' && c <= '\u8488') confidence += -0.5d;
			else if (c >= '\u84b2' && c <= '\u84df') confidence += -0.5d;
			else if (c >= '\u8550' && c <= '\u85b9') confidence += -0.5d;
			else if (c >= '\u8662' && c <= '\u8697') confidence += -0.5d;
			else if (c >= '\u87b7' && c <= '\u87d1') confidence += -0.5d;
			else if (c >= '\u8872' && c <= '\u8890') confidence += -0.5d;
			else if (c >= '\u88c0' && c <= '\u88f6') confidence += -0.5d;
			else if (c >= '\u8963' && c <= '\u8996') confidence += -0.5d;
			else if (c >= '\u89a6' && c <= '\u89be') confidence += -0.5d;
			else if (c >= '\u89f0' && c <= '\u8a4b') confidence += -0.5d;
			else if (c >= '\u8a6a' && c <= '\u8a9f') confidence += -0.5d;
			else if (c >= '\u8adf' && c <= '\u8af9') confidence += -0.5d;
			else if (c >= '\u8b7a' && c <= '\u8bb5') confidence += -0.5d;
			else if (c >= '\u8bcb' && c <= '\u8bd8') confidence += -0.5d;
			else if (c >= '\u8c6f' && c <= '\u8cde') confidence += -0.5d;
			else if (c >= '\u8cf5' && c <= '\u8daa') confidence += -0.5d;
			else if (c >= '\u8e50' && c <= '\u8e8e') confidence += -0.5d;
			else if (c >= '\u8f50' && c <= '\u8f6f') confidence += -0.5d;
			else if (c >= '\u8f8c' && c <= '\u8fa0') confidence += -0.5d;
			else if (c >= '\u8fb5' && c <= '\u8fe9') confidence += -0.5d;
			else if (c >= '\u906d' && c <= '\u908d') confidence += -0.5d;
			else if (c >= '\u90c1' && c <= '\u90f4') confidence += -0.5d;
			else if (c >= '\u9175' && c <= '\u9195') confidence += -0.5d;
			else if (c >= '\ub9b2' && c <= '\ub9b8') confidence += -0.5d;
			else if (c >= '\u927a' && c <= '\u9296') confidence += -0.5d;
			else if (c >= '\u9370' && c <= '\u938d') confidence += -0.5d;
			else if (c >= '\u9472' && c <= '\u948d') confidence += -0.5d;
			else if (c >= '\u94cd' && c <= '\u9542') confidence += -0.5d;
			else if (c >= '\u9563' && c <= '\u9575') confidence += -0.5d;
			else if (c >= '\u95c0' && c <= '\u95e1') confidence += -0.5d;
			else if (c >= '\u9695' && c <= '\u96c2') confidence += -0.5d;
			else if (c >= '\u96dd' && c <= '\u96f3') confidence += -0.5d;
			else if (c >= '\u97a2' && c <= '\u98aa') confidence += -0.5d;
			else if (c >= '\u9b63' && c <= '\u9b78') confidence += -0.5d;
			else if (c >= '\u9bcc' && c <= '\u9bfd') confidence += -0.5d;
			else if (c >= '\u9c73' && c <= '\u9c90') confidence += -0.5d;
			else if (c >= '\u9cdc' && c <= '\u9d4e') confidence += -0.5d;
			else if (c >= '\u9d71' && c <= '\u9d8f') confidence += -0.5d;
			else if (c >= '\u9da6' && c <= '\u9dbb') confidence += -0.5d;
			else if (c >= '\u9e42' && c <= '\u9e59') confidence += -0.5d;
			else if (c >= '\u9f74' && c <= '\u9f8e') confidence += -0.5d;
			else if (c >= '\u9fc3' && c <= '\u9fd9') confidence += -0.5d;
			else if (c >= '\ua04c' && c <= '\ua066') confidence += -0.5d;
			else if (c >= '\ua06a' && c <= '\ua085') confidence += -0.5d;
			else if (c >= '\ua09a' && c <= '\ua0ab') confidence += -0.5d;
			else if (c >= '\ua0c1' && c <= '\ua0db') confidence += -0.5d;
			else if (c >= '\ua0ec' && c <= '\ua162') confidence += -0.5d;
			else if (c >= '\ua17a' && c <= '\ua195') confidence += -0.5d;
			else if (c >= '\ua375' && c <= '\ua391') confidence += -0.5d;
			else if (c >= '\ua46c' && c <= '\ua489') confidence += -0.5d;
			else if (c >= '\ua48c' && c <= '\ua545') confidence += -0.5d;
			else if (c >= '\ua563' && c <= '\ua578') confidence += -0.5d;
			else if (c >= '\ua59b' && c <= '\ua654') confidence += -0.5d;
			else if (c >= '\ua66f' && c <= '\ua98f') confidence += -0.5d;
			else if (c >= '\uaa45' && c <= '\uaa4e') confidence += -0.5d;
			else if (c >= '\uaa56' && c <= '\uaa6c') confidence += -0.5d;
			else if (c >= '\uaa6e' && c <= '\uab57') confidence += -0.5d;
			else if (c >= '\uab58' && c <= '\uac49') confidence += -0.5d;
			else if (c >= '\uac67' && c <= '\uac9d') confidence += -0.5d;
			else if (c >= '\uad57' && c <= '\uad72') confidence += -0.5d;
			else if (c >= '\uae83' && c <= '\uae98') confidence += -0.5d;
			else if (c >= '\uae99' && c <= '\uaf6e') confidence += -0.5d;
			else if (c >= '\uaf8c' && c <= '\ub08e') confidence += -0.5d;
			else if (c >= '\ub141' && c <= '\ub154') confidence += -0.5d;
			else if (c >= '\ub156' && c <= '\ub18f') confidence += -0.5d;
			else if (c >= '\ub190' && c <= '\ub243') confidence += -0.5d;
			else if (c >= '\ub249' && c <= '\ub259') confidence += -0.5d;
			else if (c >= '\ub264' && c <= '\ub299') confidence += -0.5d;
			else if (c >= '\ub391' && c <= '\ub446') confidence += -0.5d;
			else if (c >= '\ub48b' && c <= '\ub54f') confidence += -0.5d;
			else if (c >= '\ub584' && c <= '\ub670') confidence += -0.5d;
			else if (c >= '\ub69d' && c <= '\ub775') confidence += -0.5d;
			else if (c >= '\ub78f' && c <= '\ub869') confidence += -0.5d;
			else if (c >= '\ub86a' && c <= '\ub997') confidence += -0.5d;
			else if (c >= '\uba47' && c <= '\uba82') confidence += -0.5d;
			else if (c >= '\uba86' && c <= '\uba99') confidence += -0.5d;
			else if (c >= '\ubb66' && c <= '\ubc52') confidence += -0.5d;
			else if (c >= '\ubc71' && c <= '\ubc85') confidence += -0.5d;
			else if (c >= '\ube6a' && c <= '\ube85') confidence += -0.5d;
			else if (c >= '\ube98' && c <= '\ubf90') confidence += -0.5d;
			else if (c >= '\ubf92' && c <= '\ubf9f') confidence += -0.5d;
			else if (c >= '\uc064' && c <= '\uc084') confidence += -0.5d;
			else if (c >= '\uc165' && c <= '\uc1a0') confidence += -0.5d;
			else if (c >= '\uc287' && c <= '\uc29e') confidence += -0.5d;
			else if (c >= '\uc36d' && c <= '\uc389') confidence += -0.5d;
			else if (c >= '\uc450' && c <= '\uc455') confidence += -0.5d;
			else if (c >= '\uc461' && c <= '\uc468') confidence += -0.5d;
			else if (c >= '\uc476' && c <= '\uc48c') confidence += -0.5d;
			else if (c >= '\uc576' && c <= '\uc586') confidence += -0.5d;
			else if (c >= '\uc58f' && c <= '\uc59e') confidence += -0.5d;
			else if (c >= '\uc644' && c <= '\uc64a') confidence += -0.5d;
		}
	}
}
