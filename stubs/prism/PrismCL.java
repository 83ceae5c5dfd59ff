/*
 * Stand-in for the command line of the PRISM probabilistic model checker (prism.PrismCL, which
 * PRISM's bin/prism script starts), an outside program that is not installed here. PCTLEvaluator
 * runs "<prismCommand> <model file> <properties file>"; point prismCommand at
 * "java -cp privodor-1.0-jar-with-dependencies.jar prism.PrismCL".
 * It reads the part of the PRISM language that PCTLEvaluator writes: a dtmc module of bounded
 * integer and boolean variables, guarded commands "[] guard -> p1 : (v'=c) & (w'=c) + p2 : ...;"
 * and state rewards. It builds the states reachable from the initial one, computes each property
 * of the properties file (P=? [ a U b ], P=? [ F b ], R{"name"}=? [ F b ]) by solving the linear
 * equations of the DTMC with Jama, and prints "Result: <value>" as PRISM does. A properties file
 * that is not on disk is read from the classpath, where Cheung80Rel.pctl ships.
 */
package prism;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import Jama.Matrix;

public class PrismCL {
	private final List<String> vars = new ArrayList<String>();
	private final List<String[]> commands = new ArrayList<String[]>();
	private final Map<String, List<String[]>> rewards = new HashMap<String, List<String[]>>();
	private final List<int[]> states = new ArrayList<int[]>();
	private final List<Map<Integer, Double>> trans = new ArrayList<Map<Integer, Double>>();

	public static void main(String[] args) throws Exception {
		PrismCL prism = new PrismCL(read(args[0]));
		for (String prop : read(args[1]).split("\n")) {
			if (prop.trim().isEmpty())
				continue;
			System.out.println("Model checking: " + prop.trim());
			System.out.println("Result: " + prism.check(prop.trim()));
		}
	}

	private static String read(String file) throws Exception {
		Path path = Paths.get(file);
		String text;
		if (Files.exists(path)) {
			text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		} else {
			InputStream in = PrismCL.class.getResourceAsStream("/" + path.getFileName());
			if (in == null)
				throw new IllegalArgumentException("File not found: " + file);
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return text.replaceAll("//[^\n]*", "");
	}

	PrismCL(String model) {
		List<Integer> init = new ArrayList<Integer>();
		Matcher m = Pattern.compile("(\\w+)\\s*:\\s*(\\[[^\\]]*\\]|bool)\\s*init\\s*(\\w+)\\s*;").matcher(model);
		while (m.find()) {
			vars.add(m.group(1));
			init.add(value(m.group(3)));
		}
		m = Pattern.compile("\\[\\w*\\]([^;]*)->([^;]*);").matcher(model);
		while (m.find())
			commands.add(new String[] { m.group(1), m.group(2) });
		m = Pattern.compile("rewards\\s*\"(\\w+)\"(.*?)endrewards", Pattern.DOTALL).matcher(model);
		while (m.find()) {
			List<String[]> items = new ArrayList<String[]>();
			Matcher item = Pattern.compile("([^:;]+):([^;]+);").matcher(m.group(2));
			while (item.find())
				items.add(new String[] { item.group(1), item.group(2) });
			rewards.put(m.group(1), items);
		}
		explore(init.stream().mapToInt(Integer::intValue).toArray());
	}

	/** breadth first from the initial state; several enabled commands share the probability */
	private void explore(int[] init) {
		Map<List<Integer>, Integer> index = new HashMap<List<Integer>, Integer>();
		ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
		index.put(key(init), 0);
		states.add(init);
		queue.add(init);
		while (!queue.isEmpty()) {
			int[] s = queue.poll();
			List<String> enabled = new ArrayList<String>();
			for (String[] cmd : commands)
				if (eval(cmd[0], s) != 0)
					enabled.add(cmd[1]);
			Map<Integer, Double> row = new LinkedHashMap<Integer, Double>();
			if (enabled.isEmpty())
				row.put(index.get(key(s)), 1.0); // a deadlock gets a self loop, as in PRISM
			for (String updates : enabled) {
				for (String update : updates.split("\\+")) {
					String[] pu = update.contains(":") ? update.split(":") : new String[] { "1", update };
					int[] t = s.clone();
					for (String assign : pu[1].split("&")) {
						String[] va = assign.replaceAll("[()\\s]", "").split("'=");
						t[vars.indexOf(va[0])] = eval(va[1], s);
					}
					Integer ti = index.get(key(t));
					if (ti == null) {
						ti = states.size();
						index.put(key(t), ti);
						states.add(t);
						queue.add(t);
					}
					row.merge(ti, Double.parseDouble(pu[0].trim()) / enabled.size(), Double::sum);
				}
			}
			trans.add(row);
		}
	}

	private static List<Integer> key(int[] s) {
		List<Integer> k = new ArrayList<Integer>();
		for (int v : s)
			k.add(v);
		return k;
	}

	String check(String prop) {
		Matcher m = Pattern.compile("R\\{\"(\\w+)\"\\}=\\?\\s*\\[\\s*F(.*)\\]").matcher(prop);
		if (m.matches())
			return "" + reward(rewards.get(m.group(1)), m.group(2));
		m = Pattern.compile("P=\\?\\s*\\[(.*)\\]").matcher(prop);
		if (!m.matches())
			throw new IllegalArgumentException("Unsupported property: " + prop);
		String path = m.group(1).trim();
		Matcher until = Pattern.compile("(.*)\\bU\\b(.*)").matcher(path);
		if (until.matches())
			return "" + until(until.group(1), until.group(2));
		if (path.startsWith("F"))
			return "" + until("true", path.substring(1));
		throw new IllegalArgumentException("Unsupported path formula: " + path);
	}

	/** probability, from the initial state, of reaching b through states satisfying a */
	private double until(String a, String b) {
		int n = states.size();
		boolean[] target = sat(b), through = new boolean[n];
		for (int i = 0; i < n; i++)
			through[i] = !target[i] && eval(a, states.get(i)) != 0;
		boolean[] reach = backward(target, through);
		boolean[] maybe = new boolean[n];
		for (int i = 0; i < n; i++)
			maybe[i] = reach[i] && !target[i];
		double[] rhs = new double[n];
		for (int i = 0; i < n; i++)
			for (Map.Entry<Integer, Double> e : trans.get(i).entrySet())
				if (target[e.getKey()])
					rhs[i] += e.getValue();
		return target[0] ? 1 : maybe[0] ? solve(maybe, rhs)[0] : 0;
	}

	/** expected reward cumulated until a state satisfying b is reached */
	private double reward(List<String[]> items, String b) {
		int n = states.size();
		boolean[] target = sat(b), all = new boolean[n], notTarget = new boolean[n], never = new boolean[n];
		Arrays.fill(all, true);
		boolean[] reach = backward(target, all);
		for (int i = 0; i < n; i++) {
			notTarget[i] = !target[i];
			never[i] = !reach[i];
		}
		// states that may miss b have an infinite reward
		boolean[] infinite = backward(never, notTarget);
		if (target[0])
			return 0;
		if (infinite[0])
			return Double.POSITIVE_INFINITY;
		boolean[] maybe = new boolean[n];
		double[] rhs = new double[n];
		for (int i = 0; i < n; i++) {
			maybe[i] = !target[i] && !infinite[i];
			for (String[] item : items)
				if (eval(item[0], states.get(i)) != 0)
					rhs[i] += Double.parseDouble(item[1].trim());
		}
		return solve(maybe, rhs)[0];
	}

	/** solves x = P x + rhs over the states in maybe (x is 0 elsewhere); indexed by state */
	private double[] solve(boolean[] maybe, double[] rhs) {
		int n = states.size();
		int[] pos = new int[n];
		int k = 0;
		for (int i = 0; i < n; i++)
			pos[i] = maybe[i] ? k++ : -1;
		Matrix a = Matrix.identity(k, k);
		Matrix b = new Matrix(k, 1);
		for (int i = 0; i < n; i++) {
			if (!maybe[i])
				continue;
			b.set(pos[i], 0, rhs[i]);
			for (Map.Entry<Integer, Double> e : trans.get(i).entrySet())
				if (maybe[e.getKey()])
					a.set(pos[i], pos[e.getKey()], a.get(pos[i], pos[e.getKey()]) - e.getValue());
		}
		Matrix x = a.solve(b);
		double[] ret = new double[n];
		for (int i = 0; i < n; i++)
			ret[i] = maybe[i] ? x.get(pos[i], 0) : 0;
		return ret;
	}

	/** the states in from, and the states in through with a path through them to from */
	private boolean[] backward(boolean[] from, boolean[] through) {
		boolean[] result = from.clone();
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i = 0; i < states.size(); i++) {
				if (result[i] || !through[i])
					continue;
				for (int j : trans.get(i).keySet())
					if (result[j]) {
						result[i] = changed = true;
						break;
					}
			}
		}
		return result;
	}

	private boolean[] sat(String expr) {
		boolean[] ret = new boolean[states.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = eval(expr, states.get(i)) != 0;
		return ret;
	}

	// Expressions: | & ! ( ) over comparisons (= != < <= > >=) of variables and constants;
	// booleans are 0 and 1.
	private String text;
	private int at;
	private int[] state;

	private int eval(String expr, int[] s) {
		text = expr.replaceAll("\\s", "");
		at = 0;
		state = s;
		return or();
	}

	private int or() {
		int v = and();
		while (eat("|"))
			v = (and() != 0 || v != 0) ? 1 : 0;
		return v;
	}

	private int and() {
		int v = not();
		while (eat("&"))
			v = (not() != 0 && v != 0) ? 1 : 0;
		return v;
	}

	private int not() {
		if (eat("!"))
			return not() == 0 ? 1 : 0;
		int v = operand();
		for (String op : new String[] { "!=", "<=", ">=", "=", "<", ">" }) {
			if (eat(op)) {
				int w = operand();
				switch (op) {
				case "!=": return v != w ? 1 : 0;
				case "<=": return v <= w ? 1 : 0;
				case ">=": return v >= w ? 1 : 0;
				case "=": return v == w ? 1 : 0;
				case "<": return v < w ? 1 : 0;
				default: return v > w ? 1 : 0;
				}
			}
		}
		return v;
	}

	private int operand() {
		if (eat("(")) {
			int v = or();
			eat(")");
			return v;
		}
		Matcher m = Pattern.compile("-?\\w+").matcher(text).region(at, text.length());
		if (!m.lookingAt())
			throw new IllegalArgumentException("Cannot read: " + text.substring(at));
		at = m.end();
		int var = vars.indexOf(m.group());
		return var >= 0 ? state[var] : value(m.group());
	}

	private boolean eat(String token) {
		if (!text.startsWith(token, at))
			return false;
		at += token.length();
		return true;
	}

	private static int value(String constant) {
		return constant.equals("true") ? 1 : constant.equals("false") ? 0 : Integer.parseInt(constant);
	}
}
