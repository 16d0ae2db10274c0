import com.welbetec.concurrent.FastQueue;

/** Passes the words given on the command line through a FastQueue of capacity 4. */
public class Words {

	public static void main(String[] args) {
		FastQueue<String> queue = new FastQueue<String>(4);
		for (String word : args) {
			System.out.println("offer " + word + ": " + queue.offer(word));
		}
		String word;
		while ((word = queue.poll()) != null) {
			System.out.println("poll: " + word);
		}
	}
}
